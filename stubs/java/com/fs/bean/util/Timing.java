// Stand-in for the in-house framework's timer: the span between two instants.
package com.fs.bean.util;

public class Timing {
	private final long span;

	private Timing(long span) {
		this.span = span;
	}

	public static Timing differ(java.util.Date from, java.util.Date to) {
		return new Timing(to.getTime() - from.getTime());
	}

	public long getHour() { return span / 3600000; }
	public long getMinute() { return span / 60000 % 60; }
	public long getSecond() { return span / 1000 % 60; }
	public long getMillisecond() { return span % 1000; }
}
