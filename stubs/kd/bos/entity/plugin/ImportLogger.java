// Stand-in of the host platform API: the import log, kept by spreadsheet row for the host to show.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new TreeMap<>();
    private int failed;
    private int total;

    public void log(int row, String text) {
        messages.computeIfAbsent(row, k -> new ArrayList<>()).add(text);
    }

    public void log(int row, Throwable throwable) {
        log(row, throwable.toString());
    }

    public void fail() {
        failed++;
    }

    public void signTotalRow(int rows) {
        total += rows;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }

    public int getTotal() {
        return total;
    }
}
