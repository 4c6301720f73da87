/*
 * Turns each acceleration sample into a tilt grade and drives posture alarms on the
 * PersistService. While alarms are disabled, it only checks the disable timeout. Otherwise it runs
 * the minute job when the current formatted minute differs from lastMinuteJob, and sends a grade
 * update (command 8) only when the grade changes. It then compares the grade with maxGrade: at or
 * above the limit it stops active alarm type 0 with command 10, and below it raises alarm type 0
 * with command 11 when shouldRaiseAlarm allows.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.Data;
import com.daldedor.metawear.Subscriber;
import com.daldedor.metawear.data.Acceleration;

import it.aldea.verticalman.activity.VerticalManActivity;

import java.util.Date;

class PostureSubscriber implements Subscriber {
    final PostureRouteBuilder route;

    PostureSubscriber(PostureRouteBuilder postureRouteBuilder) {
        this.route = postureRouteBuilder;
    }

    @Override
    public void apply(Data data, Object... env) {
        try {
            if (route.service.isAlarmDisabled()) {
                route.service.checkAlarmDisableTimeout();
                return;
            }
            // Perform Minute Jobs
            if (route.service.lastMinuteJob != null && !route.service.lastMinuteJob.equals(route.service.minuteFormat.format(new Date()))) {
                route.service.everyMinuteJob(route.service);
            }
            float acceleration_x = data.value(Acceleration.class).x();
            // scale the x acceleration and subtract an offset of 20
            acceleration_x = acceleration_x * 1000 - 20;
            // For example, x = 0.5 becomes 500 - 20 = 480, which is divided by calibrationFactor
            // and then truncated toward zero by the int cast.
            int grade = (int) (acceleration_x / PersistService.calibrationFactor);

            if (grade != route.service.lastGrade) {
                // Send Grade Only if needed
                if (route.service.getBoolPref("postureAlarm", true)) {
                    // The second value uses integer division: grade 45 gives 100 - 50 = 50, grade
                    // 30 gives 100 - 33 = 67, grade 90 gives 0, and negative grades give values
                    // above 100.
                    route.service.sendAlarmCommand(8,
                            grade + ";" +
                                    (100 - grade * 100 / 90));
                }
                route.service.lastGrade = grade;
                // check for immobility stop
                if (route.service.isPrefEnabled("immobilityAlarm") && VerticalManActivity.alarmTypes[1].isActive())
                    if (route.service.isPrefEnabled("immobilityAlarmStopWithMovement"))
                        route.service.sendAlarmCommand(10,
                                Integer.toString(1));
            }
            if (route.service.getBoolPref("postureAlarm", true)) {
                if (grade >= route.service.getIntPref("maxGrade", 45)) {
                    // Check Grade Alarm
                    if (VerticalManActivity.alarmTypes[0].isActive()) {
                        route.service.sendAlarmCommand(10,
                                Integer.toString(0));
                    }
                } else if (route.service.shouldRaiseAlarm()) {
                    // check for Alarm Time
                    route.service.sendAlarmCommand(11, Integer.toString(0));
                }
            }
        } catch (Exception e) {
            route.service.logger.error(e);
        }
    }
}
