// Stand-in for Guava's splitting iterator: pieces of input between the strategy's separators, trimmed by
// the splitter's matcher (state), at most the splitter's limit (index) pieces.
package r2;

import app.vpn.RtspSession;

import V4.o_2;

import java.util.Iterator;

public final class l_2 implements Iterator<String> {
    private final String separator;
    private final c_2 trimmer;
    private final CharSequence input;
    private int limit;
    private int position;

    public l_2(o_2 strategy, RtspSession splitter, CharSequence input) {
        this.separator = strategy.separator;
        this.trimmer = (c_2) splitter.state;
        this.limit = splitter.index;
        this.input = input;
    }

    @Override
    public boolean hasNext() {
        return position >= 0;
    }

    @Override
    public String next() {
        int start = position;
        // The last allowed piece takes the rest of the input.
        int at = --limit == 0 ? -1 : input.toString().indexOf(separator, start);
        int end = at < 0 ? input.length() : at;
        position = at < 0 ? -1 : at + separator.length();
        while (start < end && trimmer.a(input.charAt(start))) {
            start++;
        }
        while (end > start && trimmer.a(input.charAt(end - 1))) {
            end--;
        }
        return input.subSequence(start, end).toString();
    }
}
