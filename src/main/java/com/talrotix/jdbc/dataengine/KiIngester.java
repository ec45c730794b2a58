package com.talrotix.jdbc.dataengine;

import java.util.HashMap;
import java.util.Map;

public class KiIngester {
    // ABORT stops at the first insert error; WARN hands insert errors back as warnings.
    public enum ERROR_MODE { ABORT, WARN }

    // What shapes a bulk inserter; KiConnection keeps one inserter for each distinct set.
    public static class InsertOptions {
        public boolean update_existing;
        public boolean ignore_existing;
        public int batch_size;
        public ERROR_MODE error_mode;
        public boolean disable_multihead;
        public boolean truncate_strings;
        public Map<String, String> other_options = new HashMap<>();
    }
}
