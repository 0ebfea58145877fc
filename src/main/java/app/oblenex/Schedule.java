package app.oblenex;

import app.database.KeyBundle;
import app.database.KeyEntry;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

/**
 * A resource's weekly hours: the schedule rules of the user's tokens for it, as the last sync
 * stored them (MainLogic.getLocationResources).
 */
public class Schedule {
    private final List<Hours> hours = new ArrayList<>();
    private List<KeyEntry> exceptions = new ArrayList<>();

    Schedule(List<KeyBundle> rules) {
        for (KeyBundle rule : rules) {
            hours.add(new Hours(rule));
        }
    }

    public List<Hours> getHours() {
        return hours;
    }

    /** The exception days of the tokens' exception groups (label name, alias date, times). */
    public List<KeyEntry> getExceptions() {
        return exceptions;
    }

    Schedule setExceptions(List<KeyEntry> exceptions) {
        if (exceptions != null) {
            this.exceptions = exceptions;
        }
        return this;
    }

    /**
     * One rule: from day to day (Calendar.DAY_OF_WEEK numbers, 1 = Sunday), from time to time
     * (minutes after midnight).
     */
    public static class Hours {
        private final KeyBundle rule;

        Hours(KeyBundle rule) {
            this.rule = rule;
        }

        public int getFromDay() {
            return dayOfWeek(rule.getSuffix());
        }

        public int getToDay() {
            return dayOfWeek(rule.getFormat());
        }

        public int getStartMinutes() {
            return minutes(rule.getPattern());
        }

        public int getEndMinutes() {
            return minutes(rule.getHint());
        }

        private static int dayOfWeek(String day) {
            return DayOfWeek.valueOf(day).getValue() % 7 + 1;
        }

        private static int minutes(String time) {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        }
    }
}
