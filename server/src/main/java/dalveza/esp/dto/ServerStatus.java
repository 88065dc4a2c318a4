/*
 * Serializable snapshot of a server's run state, access state, component versions and error
 * tokens. The collections are held as lists internally and exchanged as arrays through the
 * accessors.
 */
package dalveza.esp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ServerStatus implements Serializable {
	
	private static final long serialVersionUID = 264859520449681675L;

	// fields
	protected String runState;
	protected String accessState;
	protected Collection<Version> versions = new ArrayList<Version>();
	protected Collection<String> errorTokens = new ArrayList<String>();
	
	
	public ServerStatus() { }
	
	public ServerStatus(String runState, String accessState) {
		this.runState = runState;
		this.accessState = accessState;
	}
	
	public void setRunState(String state) { runState = state; }
	public String getRunState() { return runState; }
	
	public void setAccessState(String state) { accessState = state; }
	public String getAccessState() { return accessState; }
	
	public void addVersion(Version v) {
		versions.add(v);
	}
	
	/**
	 * Appends to the versions already held instead of replacing them; a null array throws
	 * NullPointerException.
	 */
	public void setVersions(Version[] vs) {
		for(Version v : vs)
			versions.add(v);
	}
	
	/**
	 * Returns a new array on each call, so writes to it do not reach the stored list.
	 */
	public Version[] getVersions() {
		return versions.toArray(new Version[versions.size()]);
	}
	
	public void addErrorToken(String e) {
		errorTokens.add(e);
	}
	
	/**
	 * Clears existing tokens first, unlike setVersions, so this replaces rather than appends.
	 */
	public void setErrorTokens(String[] tokens) {
		errorTokens.clear();
		for(String tok : tokens)
			errorTokens.add(tok);
	}
	
	public String[] getErrorTokens() {
		return errorTokens.toArray(new String[errorTokens.size()]);
	}

}
