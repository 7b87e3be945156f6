/*
 * Holds one parsed service description: actions and state variables keyed by name, with each
 * action's arguments in document order. The inner classes are non-static, so they are created
 * through an SCPD instance.
 */
package com.lge.tv.nfcapps.Upnp;

import java.util.ArrayList;
import java.util.Map;

public class SCPD {
	public UpnpDevice.Service service = null;

	public class Action {

		public String name;
		public ArrayList<Argument> argument = null;

	}

	public class Argument {
		public String name;
		public String direction;
		public String relatedStateVariable;

	}

	public class StateVariable {
		public String name;
		public String dataType;
		public ArrayList<String> allowedValue = null;
	}

	public Map<String, Action> action = null;
	public Map<String, StateVariable> stateVariable = null;
}
