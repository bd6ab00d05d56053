package com.evretec.smartposapi.systemupdate.util;

import java.util.Comparator;

/**
 * 升级顺序
 * <p>The order of downloads and updates: the K21's system, the K21's application, OEM, ROM
 * (last, as its install restarts into recovery), then the others.
 */
public class ComparatorStrategy implements Comparator<Strategy> {

	private static final String[] ORDER = {"K21SYS", "K21APP", "OEM", "ROM"};

	@Override
	public int compare(Strategy a, Strategy b) {
		return rank(a) - rank(b);
	}

	private static int rank(Strategy s) {
		for (int i = 0; i < ORDER.length; i++) {
			if (s.getProgramid() != null && s.getProgramid().startsWith(ORDER[i])) {
				return i;
			}
		}
		return ORDER.length;
	}
}
