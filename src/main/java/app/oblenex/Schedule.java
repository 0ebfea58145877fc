package app.oblenex;

import app.database.KeyBundle;
import app.database.KeyEntry;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A resource's schedule as the store keeps it (ResourceScheduleTask): one KeyBundle per weekly
 * rule (suffix/format = first/last day name, pattern/hint = "HH:mm" start/end) and one KeyEntry per
 * exception day (label = name, alias = date, description/algorithm = start/end time).
 */
public class Schedule {
    private final List<KeyBundle> rules;
    private final List<KeyEntry> exceptions;

    Schedule(List<KeyBundle> rules, List<KeyEntry> exceptions) {
        this.rules = rules != null ? rules : Collections.<KeyBundle>emptyList();
        this.exceptions = exceptions != null ? exceptions : Collections.<KeyEntry>emptyList();
    }

    public List<Hours> getHours() {
        List<Hours> hours = new ArrayList<>();
        for (KeyBundle rule : rules) {
            hours.add(new Hours(rule));
        }
        return hours;
    }

    public List<KeyEntry> getExceptions() {
        return exceptions;
    }

    /** One weekly rule; days use Calendar.DAY_OF_WEEK numbering (1 = Sunday), times minutes of day. */
    public static class Hours {
        private final KeyBundle rule;

        Hours(KeyBundle rule) {
            this.rule = rule;
        }

        public int getFromDay() {
            return day(rule.getSuffix());
        }

        public int getToDay() {
            return day(rule.getFormat());
        }

        public int getStartMinutes() {
            return minutes(rule.getPattern());
        }

        public int getEndMinutes() {
            return minutes(rule.getHint());
        }

        private static int day(String name) {
            return DayOfWeek.valueOf(name).getValue() % 7 + 1;
        }

        private static int minutes(String time) {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        }
    }
}
