package unnamed;

import trireme.Trireme;

/**
 * Load settings from resource file
 */
public final class ConfigLoader extends RegistrationManager {
public ConfigLoader(Trireme context) {
super(context);
}
public final boolean checkReady() {
String host = null;
String configPath = null;
String recognisePath = null;
String resultPath = null;
String listPath = null;
String pricesPath = null;
String orderPath = null;
String addonsPath = null;
String userPath = null;
String subscribePath = null;
String unsubscribePath = null;
String savedHex = null;
String configService = null;
int number;
boolean saved;
ResourceReader resources = trireme.resources;
// Any Throwable, including a missing int id unboxed by getInt, makes the load fail; applyConfig
// runs only when everything loads.
try {
// Host
host = resources.getString((short) 49);
// Service URLs
configPath = resources.getString((short) 50);
recognisePath = resources.getString((short) 51);
resultPath = resources.getString((short) 52);
listPath = resources.getString((short) 53);
pricesPath = resources.getString((short) 54);
orderPath = resources.getString((short) 55);
addonsPath = resources.getString((short) 56);
userPath = resources.getString((short) 58);
subscribePath = resources.getString((short) 59);
unsubscribePath = resources.getString((short) 60);
// Validation of critical values
if (host == null) throw new Exception("No host found in res");
// Every service path is required, since each becomes the host followed by that path.
if (configPath == null) throw new Exception("No config URL found in res");
if (recognisePath == null) throw new Exception("No recog URL found in res");
if (resultPath == null) throw new Exception("No result request URL found in res");
if (listPath == null) throw new Exception("No get-list URL found in res");
if (pricesPath == null) throw new Exception("No addOn prices URL found in res");
if (orderPath == null) throw new Exception("No order URL found in res");
if (addonsPath == null) throw new Exception("No get-addons URL found in res");
if (userPath == null) throw new Exception("No user details URL found in res");
if (subscribePath == null) throw new Exception("No subscribe URL found in res");
if (unsubscribePath == null) throw new Exception("No unsubscribe URL found in res");
// Prefix the host to each of the service URLs
host = ensureHttpPrefix(host);
hostUrl = host;
endpointUrl = host+configPath;
recogniseUrl = host+recognisePath;
resultUrl = host+resultPath;
listUrl = host+listPath;
pricesUrl = host+pricesPath;
orderUrl = host+orderPath;
addonsUrl = host+addonsPath;
userUrl = host+userPath;
subscribeUrl = host+subscribePath;
unsubscribeUrl = host+unsubscribePath;
if ((configService = resources.getString((short) 67)) == null) {
throw new Exception("No config service found in res");
}
packageName = configService;
number = resources.getInt((short) 33);
// Status changes only for values above zero.
if (number>0) setStatus(number);
saved = resources.getBoolean((short) 129);
this.hasSavedData = saved;
if (hasSavedData == true) {
// Id 131 is required when saved data is on; a missing value fails the load with
// NullPointerException.
savedString = resources.getString((short) 130);
savedHex = resources.getString((short) 131);
savedBytes = ByteConverter.toBytes(savedHex.toUpperCase());
}
// Ids 22 to 25 are all required; a missing one makes getInt throw.
number = resources.getInt((short) 22);
((App) trireme).settings.eTokenBase =  number;
number = resources.getInt((short) 23);
((App) trireme).settings.aTokenBase =  number;
number = resources.getInt((short) 24);
((App) trireme).settings.recogBase =  number;
number = resources.getInt((short) 25);
((App) trireme).settings.rowBase =  number;
} catch (Throwable t) {
t.printStackTrace();
((App) trireme).log(this, "load failed: "+t+"; "+t.getMessage());
setError(0, t.getMessage());
return false;
}
applyConfig();
return true;
}
}
