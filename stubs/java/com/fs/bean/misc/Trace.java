// Stand-in for the in-house framework's trace: prints when POST_DEBUG_MODE is true.
package com.fs.bean.misc;

import com.fs.bean.util.GlobalVariable;

public class Trace {
	public static void debug(String message) {
		if ("true".equalsIgnoreCase((String) GlobalVariable.getVariable("POST_DEBUG_MODE"))) {
			System.out.println("DEBUG : " + message);
		}
	}
}
