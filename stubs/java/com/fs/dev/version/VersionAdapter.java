// Stand-in for the in-house framework's root class: a revision line that subclasses extend.
package com.fs.dev.version;

public class VersionAdapter {
	public String fetchVersion() {
		return VersionAdapter.class + "=$Revision$\n";
	}
}
