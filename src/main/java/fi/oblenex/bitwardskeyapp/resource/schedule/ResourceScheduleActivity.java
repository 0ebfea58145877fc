/*
 * Shows the weekly hours and exception days of the resource named by the RESOURCE_ID extra, read
 * from HomeActivity.resourcesByKey. onCreate only binds views. onResume loads the data, then fills
 * each weekday's time text, the exception list and the localized weekday titles. If no schedule is
 * available yet, refreshSchedule retries every 500 ms until one appears or the activity pauses.
 * The static scheduleLoaded flag, set in onResume and cleared in onPause, ends those retries.
 */
package fi.oblenex.bitwardskeyapp.resource.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.oblenex.Schedule;
import app.oblenex.ScanResult2;

import app.ble.util.AppUtil;

import fi.oblenex.bitwardskeyapp.OblenexUtil;
import fi.oblenex.bitwardskeyapp.HomeActivity;
import fi.oblenex.bitwardskeyapp.common.NFCServicePreferredActivity;
import fi.securitas.securitasapp.R;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import adapter.ScheduleAdapter;

public class ResourceScheduleActivity extends NFCServicePreferredActivity {
    ScanResult2 resource;
    Schedule schedule;
    /**
     * Static, so shared by every instance; true only between onResume and onPause, and checked
     * before each retry is posted.
     */
    static boolean scheduleLoaded;
    RecyclerView exceptionDayList;
    TextView mondayTitle, mondayTime;
    TextView tuesdayTitle, tuesdayTime;
    TextView wednesdayTitle, wednesdayTime;
    TextView thursdayTitle, thursdayTime;
    TextView fridayTitle, fridayTime;
    TextView saturdayTitle, saturdayTime;
    TextView sundayTitle, sundayTime;

    private void setDayTitles(){
        DateFormatSymbols dfs = DateFormatSymbols.getInstance(Locale.getDefault());
        for(int i = 1; i <= 7; i++) {
            // Shift the weekday index so the week starts on Monday
            int dayName = i % 7 + 1;
            String day = dfs.getWeekdays()[dayName];
            // Uppercases the first letter, as some locales give weekday names in lowercase.
            day = Character.toUpperCase(day.charAt(0)) + day.substring(1);
            switch (i){
                case 1:
                    mondayTitle.setText(day);
                    break;
                case 2:
                    tuesdayTitle.setText(day);
                    break;
                case 3:
                    wednesdayTitle.setText(day);
                    break;
                case 4:
                    thursdayTitle.setText(day);
                    break;
                case 5:
                    fridayTitle.setText(day);
                    break;
                case 6:
                    saturdayTitle.setText(day);
                    break;
                case 7:
                    sundayTitle.setText(day);
                    break;
            }
        }
    }

    /**
     * Builds one text per day. Each Hours entry covers fromDay to toDay inclusive, and its start -
     * end range is added to every day in that span. The range follows a comma when the day already
     * has one. So two entries A and B spanning the same days give each of those days "A, B", in
     * getHours() order. Days with no entry keep their layout text.
     */
    private void fillTimeSlots(){
        if(schedule == null){
            return;
        }
        TreeMap<String, String> days = new TreeMap<>();
        for (Schedule.Hours hours : schedule.getHours()) {
            Set<String> keys = days.keySet();
            for(int i = hours.getFromDay(); i <= hours.getToDay(); i++){
                String schedulePerDays;
                if(keys.contains(OblenexUtil.dayName(i))){
                    schedulePerDays = days.get(OblenexUtil.dayName(i)) + ", " + OblenexUtil.formatMinutesAndSeconds(hours.getStartMinutes()) + " - " +
                            OblenexUtil.formatMinutesAndSeconds(hours.getEndMinutes());
                } else {
                    schedulePerDays = OblenexUtil.formatMinutesAndSeconds(hours.getStartMinutes()) + " - " +
                            OblenexUtil.formatMinutesAndSeconds(hours.getEndMinutes());
                }
                days.put(OblenexUtil.dayName(i), schedulePerDays);
            }
        }
        // Only keys equal to one of these seven English names reach a view; the TreeMap's
        // alphabetical order does not matter because each key has its own case.
        for (String key : days.keySet()){
            switch (key){
                case "Monday":
                    mondayTime.setText(days.get(key));
                    break;
                case "Tuesday":
                    tuesdayTime.setText(days.get(key));
                    break;
                case "Wednesday":
                    wednesdayTime.setText(days.get(key));
                    break;
                case "Thursday":
                    thursdayTime.setText(days.get(key));
                    break;
                case "Friday":
                    fridayTime.setText(days.get(key));
                    break;
                case "Saturday":
                    saturdayTime.setText(days.get(key));
                    break;
                case "Sunday":
                    sundayTime.setText(days.get(key));
                    break;
            }
        }
    }

    /**
     * With a schedule, binds a new adapter over its exception days. Without one, clears the list
     * and, while scheduleLoaded is true, looks the resource up again after 500 ms. That retry
     * calls this method again, so retries continue until a schedule is found or onPause clears the
     * flag. A retry already posted still runs once after the pause.
     */
    public void refreshSchedule() {
        if(schedule != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(AppUtil.getContext());
            exceptionDayList.setLayoutManager(layoutManager);
            ScheduleAdapter scheduleListAdapter = new ScheduleAdapter(AppUtil.getContext(), schedule.getExceptions());
            exceptionDayList.setAdapter(scheduleListAdapter);
        } else {
            exceptionDayList.setAdapter(null);
            if(isScheduleLoaded()) {
                AppUtil.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, ScanResult2> resources = HomeActivity.resourcesByKey;
                        if(resources != null && resources.size() > 0) {
                            // Uses the same RESOURCE_ID extra as onResume.
                            resource = resources.get(getIntent().getStringExtra("RESOURCE_ID"));
                            if(resource != null)
                                schedule = resource.getSchedule();
                        }
                        fillTimeSlots();
                        refreshSchedule();
                    }
                }, 500);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_schedule);
        exceptionDayList = findViewById(R.id.resource_schedule_exception_day_list);
        mondayTitle = findViewById(R.id.resource_schedule_table_monday_title);
        tuesdayTitle = findViewById(R.id.resource_schedule_table_tuesday_title);
        wednesdayTitle = findViewById(R.id.resource_schedule_table_wednesday_title);
        thursdayTitle = findViewById(R.id.resource_schedule_table_thursday_title);
        fridayTitle = findViewById(R.id.resource_schedule_table_friday_title);
        saturdayTitle = findViewById(R.id.resource_schedule_table_saturday_title);
        sundayTitle = findViewById(R.id.resource_schedule_table_sunday_title);
        mondayTime = findViewById(R.id.resource_schedule_table_monday_time);
        tuesdayTime = findViewById(R.id.resource_schedule_table_tuesday_time);
        wednesdayTime = findViewById(R.id.resource_schedule_table_wednesday_time);
        thursdayTime = findViewById(R.id.resource_schedule_table_thursday_time);
        fridayTime = findViewById(R.id.resource_schedule_table_friday_time);
        saturdayTime = findViewById(R.id.resource_schedule_table_saturday_time);
        sundayTime = findViewById(R.id.resource_schedule_table_sunday_time);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops further retries in refreshSchedule.
        scheduleLoaded = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        String resourceId = i.getStringExtra("RESOURCE_ID");
        Map<String, ScanResult2> resources = HomeActivity.resourcesByKey;
        if(resources != null && resources.size() > 0) {
            resource = resources.get(resourceId);
            if(resource != null)
                schedule = resource.getSchedule();
        }
        // Set before refreshSchedule so that a missing schedule starts the retries.
        scheduleLoaded = true;
        fillTimeSlots();
        refreshSchedule();
        setDayTitles();
    }

    private boolean isScheduleLoaded(){
        return scheduleLoaded;
    }

    public void onClickResourceScheduleBackButton(View view) { onBackPressed(); }
}
