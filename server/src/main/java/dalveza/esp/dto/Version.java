/*
 * Serializable pair of a component name and its version number, as collected by ServerStatus;
 * neither string is validated.
 */
package dalveza.esp.dto;

import java.io.Serializable;

public class Version implements Serializable {
	private static final long serialVersionUID = -8566774926939710874L;
protected String componentName;
protected String versionNumber;

public Version() { }

public Version(String componentName, String versionNumber) {
	this.componentName = componentName;
	this.versionNumber = versionNumber;
}

public void setComponentName(String c) { componentName = c; }
public String getComponentName() { return componentName; }

public void setVersionNumber(String s) { versionNumber = s; }
public String getVersionNumber() { return versionNumber; }
}
