// Stand-in for the in-house framework's version interface (the framework is not part of this project).
package com.fs.interfaces;

public interface VersionDefinitionInterface {
	String fetchDefinition();
	String fetchVersion();
}
