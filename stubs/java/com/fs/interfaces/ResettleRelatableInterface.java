// Stand-in for the in-house framework's interface of programs that are told who launched them.
package com.fs.interfaces;

public interface ResettleRelatableInterface {
	void setRelatable(com.fs.dev.template.ProcessTemplate relatable);
}
