/*
 * Holds one latitude and longitude pair as doubles with plain getters and setters; both read 0.0
 * until set.
 */
package info.calraro.service.lbs;

/**
 * One location fix: latitude and longitude in degrees.
 */
public class LocationInfo {
    private double lati;
    private double longi;

    public LocationInfo() {
    }

    public double getLati() {
        return lati;
    }

    public void setLati(double lati) {
        this.lati = lati;
    }

    public double getLongi() {
        return longi;
    }

    public void setLongi(double longi) {
        this.longi = longi;
    }
}
