/*
 * Lists 17 service tag names in a fixed order; each call to listTags builds a new ArrayList, so a
 * caller may change its copy without affecting others.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServiceTags implements Serializable {

	public static List<String> listTags(){
		List<String> rt = new ArrayList<String>();
		rt.add("MUZO-UI");
		rt.add("AMAZON-ALEXA");
        rt.add("DUEROS_TAG");
		rt.add("DIRECT-LINK");
		rt.add("EZLINK");
		rt.add("UPNP-SEARCH");
		rt.add("IPSCAN");
		rt.add("FIRMWARE-UPDATE");
		rt.add("BLE-SETUP");
		rt.add("NSD-SERVICE");
		rt.add("AWS-TAG");
		rt.add("DEVICE-OPRATION");
		rt.add("BLUETOOTH");
		rt.add("XIAODUZHIJIA_LINK");
		rt.add("TVS_TAG");
		rt.add("FEEDBACK");
		rt.add("IOT_SERVICE");
		return rt;
	}
}
