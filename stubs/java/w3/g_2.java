// Stand-in for Firebase Messaging's intent service: b(Intent) handles one delivered intent.
package w3;

import android.content.Intent;

public interface g_2 {
    void b(Intent intent);
}
