/*
 * Static helpers for the device configuration history kept in DataTables with configurationType,
 * configuration, timestamp and baseline fields. They turn expression results into Data, plain text
 * or escaped HTML, and build diffs with DiffMatchPatch. They also trim each type's history to a
 * configured maximum without touching baseline records, and set or clear baseline flags. They
 * change the tables passed in but do not store them; callers write the tables back.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.TreeSet;

public class ConfigUtils {

    /**
     * Returns how many records were removed. Zero records, or a ccmMaxConfigurationsNumber of zero
     * or less, removes nothing.
     */
    public static int cleanupConfigurations(DataTable settings, DataTable configs) {
        int configsNum = configs.getRecordCount();
        if (configsNum <= 0) {
            return 0;
        }
        DataRecord srec = settings.rec();
        int maxConfigurations = srec.getInt("ccmMaxConfigurationsNumber");
        if (maxConfigurations <= 0) {
            return 0;
        }

        String[] configTypes = new String[configsNum];
        int i = 0;
        for (DataRecord rec : configs) {
            configTypes[i] = rec.getString("configurationType");
            ++i;
        }

        // The TreeSet gives each distinct type once, in sorted order.
        TreeSet<String> configSet = new TreeSet<>();
        for (String s : configTypes) {
            if (!configSet.contains(s)) {
                configSet.add(s);
            }
        }
        String[] kindsOfTypes = configSet.toArray(new String[configSet.size()]);
        int[] numberOfKind = new int[kindsOfTypes.length];
        for (i = 0; i < numberOfKind.length; ++i)
          numberOfKind[i] = 0;
        for (i = 0; i < kindsOfTypes.length; ++i) {
          for (String s : configTypes) {
            if (kindsOfTypes[i].equals(s))
              ++numberOfKind[i];
          }
        }
        // Turns each per-type count into the number of excess records. For example, with a maximum
        // of 3 and five "running" records the value is 2, while types at or under the limit go to
        // zero or below and are skipped.
        for (i = 0; i < numberOfKind.length; ++i) {
            numberOfKind[i] -= maxConfigurations;
        }
        int deletedCount = 0;
        i = 0;
        for (String s : kindsOfTypes) {
            int j = numberOfKind[i];
            // Scans from index 0. After a removal r stays put, because the following record shifts
            // into it; a baseline record is stepped over.
            for (int r = 0; j > 0 && r < configs.getRecordCount(); ) {
                DataRecord rec = configs.getRecord(r);
                // The lowest-index records, the oldest since new ones are appended, go first.
                // Baselines are never removed, so a type can stay above the limit when only
                // baselines remain.
                if (s.equals(rec.getString("configurationType")) && !rec.getBoolean("baseline")) {
                    configs.removeRecord(r);
                    ++deletedCount;
                    --j;
                    continue;
                }
                ++r;
            }
            ++i;
        }
        return deletedCount;
    }

    /**
     * For a DataTable, returns the first field of its first record, or null when it has no record.
     * For Data, returns the cleaned string. Null input gives null.
     */
    public static String configToString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof DataTable) {
            DataTable dt = (DataTable)obj;
            final DataRecord rec = dt.rec();
            return rec == null ? null : rec.getString(0);
        }
        if (obj instanceof Data) {
            Data data = (Data)obj;
            return data.toCleanString();
        }
        return obj.toString();
    }

    public static String configToHTMLString(Object obj) {
        StringBuilder html = new StringBuilder();
        // The ampersand is escaped first so the entities added afterwards are not escaped again.
        // Carriage returns are dropped before the text is wrapped in a pre block.
        String text = configToString(obj).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "");
        html.append("<html>\n<body>\n<pre>\n").append(text).append("</pre>\n</body>\n</html>");
        return html.toString();
    }

    public static Data configToData(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof DataTable) {
            DataTable dt = (DataTable)obj;
            final DataRecord rec = dt.rec();
            Object value = rec.getValue(0);
            if (value == null) {
                return null;
            }
            if (value instanceof String) {
                // Strings are encoded as ISO-8859-1, one byte per character, so the stored bytes
                // compare consistently in backups.
                return new Data(rec.getString(0).getBytes(Charset.forName("ISO-8859-1")));
            }
            return rec.getData(0);
        }
        if (obj instanceof String) {
          return new Data(((String)obj).getBytes(Charset.forName("ISO-8859-1")));
        }
        if (obj instanceof byte[]) {
          return new Data(((byte[])obj));
        }
        // Unsupported result types yield null rather than an exception.
        return null;
    }

    public static String getConfigsDiff(Data oldConfigData, Data newConfigData, boolean htmlFormat) {
        return getTextDiff(configToString(oldConfigData), configToString(newConfigData), htmlFormat);
    }

    public static String getTextDiff(String text1, String text2, boolean htmlFormat) {
        DiffMatchPatch dmp = new DiffMatchPatch();
        LinkedList<DiffMatchPatch.Diff> diffs = dmp.diff_main(text1, text2);
        // Semantic cleanup merges small fragments so the diff reads in whole words. Without HTML,
        // the diff is returned as patch text built against the old text.
        dmp.diff_cleanupSemantic(diffs);
        if (htmlFormat) {
          return "<html>\n<body>\n<pre>" + dmp.diff_prettyHtml(diffs) + "</pre>\n</body>\n</html>";
        }
        LinkedList<DiffMatchPatch.Patch> patch = dmp.patch_make(text1, diffs);
        return dmp.patch_toText(patch);
    }

    /**
     * Only a DataTable result can name its own type, read from the configurationType field of its
     * first record. Other results return null.
     */
    public static String getConfigType(Object obj) {
        if (obj instanceof DataTable) {
            DataTable dt = (DataTable)obj;
            final DataRecord rec = dt.rec();
            return rec.getString("configurationType");
        }
        return null;
    }

    /**
     * For each type, flags the newest record, the one with the highest index, as baseline. Older
     * baselines are left as they are, and the return value tells whether any flag changed.
     */
    public static boolean markBaseline(DataTable configs) {
        int configsNum = configs.getRecordCount();
        if (configsNum <= 0) {
            return false;
        }
        TreeSet<String> typesSet = new TreeSet<>();
        for (DataRecord config : configs) {
          String type = config.getString("configurationType");
          if (!typesSet.contains(type)) {
              typesSet.add(type);
          }
        }

        boolean changed = false;
        for (String type : typesSet) {
            for (int i = configsNum - 1; i >= 0; --i) {
                DataRecord rec = configs.getRecord(i);
                if (type.equals(rec.getString("configurationType"))) {
                    if (!rec.getBoolean("baseline")) {
                        rec.setValue("baseline", true);
                        changed = true;
                    }
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Clears every baseline flag and reports whether any was set.
     */
    public static boolean clearBaselines(DataTable configs) {
        boolean changed = false;
        for (DataRecord config : configs) {
            boolean baseline = config.getBoolean("baseline");
            if (baseline) {
                config.setValue("baseline", false);
                changed = true;
            }
        }
        return changed;
    }

}
