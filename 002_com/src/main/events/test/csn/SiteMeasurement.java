/*
 * Declares the CSN.SiteMeasurement persistent event: 29 fields, each listed in the annotation
 * under its own name, with positions 1 to 29 in declaration order.
 */
package test.csn;

import com.selberix.xep.annotations.*;

/**
 * Each name here must equal a field name below; the positions run from 1 to 29 with no gaps, in
 * the order the fields are declared.
 */
@PersistentEvent(name = "CSN.SiteMeasurement", fields = {@Field(name = "site", position = 1),
		@Field(name = "network", position = 2),
		@Field(name = "station", position = 3),
		@Field(name = "latitude", position = 4),
		@Field(name = "longitude", position = 5),
		@Field(name = "sensor", position = 6),
		@Field(name = "channel", position = 7),
		@Field(name = "location", position = 8),
		@Field(name = "unit", position = 9),
		@Field(name = "elevation", position = 10),
		@Field(name = "operator", position = 11),
		@Field(name = "region", position = 12),
		@Field(name = "depth", position = 13),
		@Field(name = "azimuth", position = 14),
		@Field(name = "samples", position = 15),
		@Field(name = "status", position = 16),
		@Field(name = "dip", position = 17),
		@Field(name = "gain", position = 18),
		@Field(name = "quality", position = 19),
		@Field(name = "calibrated", position = 20),
		@Field(name = "comment", position = 21),
		@Field(name = "startTime", position = 22),
		@Field(name = "endTime", position = 23),
		@Field(name = "frequency", position = 24),
		@Field(name = "amplitude", position = 25),
		@Field(name = "period", position = 26),
		@Field(name = "magnitude", position = 27),
		@Field(name = "noise", position = 28),
		@Field(name = "source", position = 29)})
public class SiteMeasurement {
	// The fields are package-private with no accessors; the numeric ones are double except
	// samples, startTime and endTime, which are long, and calibrated is the only boolean.
	String site;
	String network;
	String station;
	double latitude;
	double longitude;
	String sensor;
	String channel;
	String location;
	String unit;
	double elevation;
	String operator;
	String region;
	double depth;
	double azimuth;
	long samples;
	String status;
	double dip;
	double gain;
	String quality;
	boolean calibrated;
	String comment;
	long startTime;
	long endTime;
	double frequency;
	double amplitude;
	double period;
	double magnitude;
	double noise;
	String source;
}
