package com.lormezo.sdk.metrics;

public class BandwidthMeter {
	private double smoothedBps;		// Smoothed bits per second.
	private long bytesCount;		// Bytes received.
	private long startTime;			// Measuring start time.
	private boolean running;		// Check if measuring is started.

	public BandwidthMeter() {
		smoothedBps = 0;
		running = false;
	}

	public void start() {
		running = true;
		startTime = System.currentTimeMillis();
	}

	public void addBytes(final int count) {
		if (running) {
			bytesCount += count;
		}
	}

	public void stop() {
		running = false;
		long time = System.currentTimeMillis() - startTime;

		// Samples that are too short or too small are ignored. bytesCount is kept and adds to the
		// next sample.
		if (0 == time || 100 > bytesCount) {
			return;
		}

		// Weighted average of the new value and the previous one for smoothing.
		final double SMOOTHING_COEFFICIENT = 0.6666666666666667;

		// Calculates the bits per second.
		double bps = 1.0 * bytesCount * 8 / ((double) time / 1000);

		// 5000 bytes over 2000 ms gives 20000 bps. Lower rates are raised to 10000.
		if (bps < 10000) {
			bps = 10000;	// At least 10 Kbps.
		}

		// The new rate weighs one third and the old one two thirds, and the first sample seeds
		// itself. An old rate of 30000 and a new one of 15000 give 25000.
		smoothedBps = bps * 0.3333333333333333 + ((smoothedBps != 0) ? smoothedBps : bps) * SMOOTHING_COEFFICIENT;
		bytesCount = 0;
	}
}
