/*
 * Computes the local clock time, in hours, at which the sun reaches a given angle from the zenith
 * on one date at one place. The constructor wraps its inputs into range and derives a day number
 * and two angle terms from the date. getSunriseTime and getSunsetTime turn the observer's height
 * into that angle. computeLocalTime refines the time, with the angle's sign choosing morning or
 * evening.
 */
package app.core;

public final class SolarTimeCalculator {
    private double cosLatitude;
    private int day;
    private float latitude;
    private float longitude;
    private double meanLongitude;
    private int month;
    private int utcOffsetMinutes;
    private int year;
    private int julianDay;
    private double perigeeLongitude;
    private double tanLatitude;

    // 90.8333 degrees below zenith, plus the horizon dip for the observer's height over an earth radius of 6371 km
    public final float getSunriseTime(float altitude) {
        double elevation = altitude <= 0.0f ? 90.83333333333d
                : Math.toDegrees(Math.acos(6371000.0d / (altitude + 6371000.0d))) + 90.83333333333d;
        return computeLocalTime((float) -elevation);
    }

    public final float getSunsetTime(float altitude) {
        double elevation = altitude <= 0.0f ? 90.83333333333d
                : Math.toDegrees(Math.acos(6371000.0d / (altitude + 6371000.0d))) + 90.83333333333d;
        return computeLocalTime((float) elevation);
    }

    public SolarTimeCalculator(float latitude, float longitude, int utcOffsetMinutes, int year, int month, int day) {
        this.longitude = wrapDegrees(longitude);
        this.latitude = wrapDegrees(latitude);
        // E.g. -800 minutes moves up by the 1440-minute range to 640.
        this.utcOffsetMinutes = wrapInt(utcOffsetMinutes, -720, 720);
        this.cosLatitude = Math.cos(Math.toRadians(this.latitude));
        this.tanLatitude = Math.tan(Math.toRadians(this.latitude));
        this.year = wrapInt(year, -4000, 4000);
        this.month = Math.floorMod(month, 12);
        // A day of 31 wraps to 0, and a month of 12 wraps to 0.
        this.day = Math.floorMod(day, 31);
        // Non-negative years are raised by one before the day-number formula, whose integer
        // divisions truncate toward zero.
        int adjustedYear = this.year < 0 ? this.year : this.year + 1;
        int monthNumber = this.month + 1;
        this.julianDay = (this.day + 1) - 32075 + (1461 * (adjustedYear + 4800 + (monthNumber - 14) / 12)) / 4
                + (367 * (monthNumber - 2 - (monthNumber - 14) / 12 * 12)) / 12
                - (3 * ((adjustedYear + 4900 + (monthNumber - 14) / 12) / 100)) / 4;
        this.meanLongitude = this.julianDay * 0.9856473590852142d % 360.0d + 241.60643827d;
        this.perigeeLongitude = this.julianDay / 365.24219d * 0.0172d % 360.0d + 167.4801166d;
    }

    private static int wrapInt(int value, int min, int max) {
        int range = max - min;
        while (value < min) {
            value += range;
        }
        while (value > max) {
            value -= range;
        }
        return value;
    }

    private static float wrapDegrees(float degrees) {
        while (degrees < -180.0f) {
            degrees += 360.0f;
        }
        while (degrees > 180.0f) {
            degrees -= 360.0f;
        }
        return degrees;
    }

    // Local time in hours (0..24) at which the sun reaches the given zenith angle; negative angles give the morning event
    public final float computeLocalTime(float elevation) {
        float hourAngle = ((elevation + 180.0f) - this.longitude);
        for (int iteration = 0; iteration < 2; iteration++) {
            // The first pass starts from elevation + 180 - longitude. Each pass uses the previous
            // hour angle to place the sun at that time, so two passes refine that guess.
            double localMeanTime = this.meanLongitude + (hourAngle - 180.0f) / 360.0f * 0.9856473590852142d;
            double meanAnomaly = localMeanTime - this.perigeeLongitude;
            double trueLongitude = Math.sin(Math.toRadians(meanAnomaly)) * 1.915d
                    + Math.sin(Math.toRadians(2.0d * meanAnomaly)) * 0.02d + localMeanTime;
            double declination = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(trueLongitude)) * 0.39777d));
            double equationOfTime = trueLongitude - Math.toDegrees(Math.atan(Math.sin(Math.toRadians(2.0d * trueLongitude))
                    / (Math.cos(Math.toRadians(2.0d * trueLongitude)) + 23.2377d))) - localMeanTime;
            // abs(elevation) % 90 leaves the angle below the horizon; 90.8333 gives 0.8333
            // degrees.
            double elevationTerm = Math.sin(Math.toRadians(Math.abs(elevation) % 90.0f)) / this.cosLatitude
                    / Math.cos(Math.toRadians(declination));
            // If the asin argument falls outside -1..1 the result is NaN. NaN fails both wrap
            // loops below, so it is returned unchanged.
            if (elevation < 0.0f) {
                hourAngle = (float) (90.0f - this.longitude - Math.toDegrees(Math.asin(this.tanLatitude
                        * Math.tan(Math.toRadians(declination)) + elevationTerm)) + equationOfTime);
            } else {
                hourAngle = (float) (270.0f - this.longitude + Math.toDegrees(Math.asin(this.tanLatitude
                        * Math.tan(Math.toRadians(declination)) + elevationTerm)) + equationOfTime);
            }
        }
        // 15 degrees make one hour. E.g. utcOffsetMinutes of 120 adds 2 hours before the result
        // wraps into 0..24.
        hourAngle = hourAngle / 15.0f + this.utcOffsetMinutes / 60.0f;
        while (hourAngle < 0.0f) {
            hourAngle += 24.0f;
        }
        while (hourAngle > 24.0f) {
            hourAngle -= 24.0f;
        }
        return hourAngle;
    }
}
