/*
 * Builds the change-log text for this package: a class header line followed by one line per change
 * entry, some with an indented detail line. fetchVersion reports a revision tag equal to the last
 * entry.
 */
package com.fs.cdd.post;

import com.fs.interfaces.VersionDefinitionInterface;

public class Version implements VersionDefinitionInterface {
	public String fetchDefinition() {

		// Entries are appended in order, so the returned text lists them oldest first, each ending
		// in a newline.
		StringBuffer sb = new StringBuffer();

		sb.append(Version.class + "\n");
		sb.append("FS-20111107-160616 : Initial version definition.\n");
		sb.append("FS-20111115-104949 : Modified KYFC005S using temporary table.\n");
		sb.append("FS-20111121-104949 : Modified KYFC002 using temporary table.\n");
		sb.append("\t- Remove calling dumpLog on insert method in loop.\n");
		sb.append("FS-20111202-155555 : Logging total transactions when persist.\n");
		sb.append("FS-20111206-122222 : Using format date with getDate in stead of getString from result set.\n");
		sb.append("FS-20111220-143030 : Modified KYFP001 parse date.\n");

                // Merge source.
                sb.append("FS-20120418-093030 : Merge source.\n");

                sb.append("FS-20130110-100505 : Modified KYFC003S insert jpayment.transtype with jrpm.transtype1 & jrpm.transtype2.\n");

                // Refactor KYFP001 class by extend JRiskMonitor in order by validate
                // running & prepost program checking.
                sb.append("FS-20140318-110000 : Refactor KYFP001 class by extend JRiskMonitor in order by validate running & prepost program checking.\n");

		return sb.toString();
	}

        public String fetchVersion() {
		// The revision tag matches the last entry appended in fetchDefinition.
		return new StringBuffer().append(Version.class).append("=$Revision: FS-20140318-110000 $\n").toString();
	}
}
