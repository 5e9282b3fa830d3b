package unnamed;

import trireme.Trireme;

/**
 * Load settings from resource file
 */
public final class ConfigLoader extends RegistrationManager {
public ConfigLoader(Trireme aTransport) {
super(aTransport);
}
public final boolean checkReady() {
String accountm = null;
String urlc = null;
String urlr = null;
String urlres = null;
String urll = null;
String urltm = null;
String urlo = null;
String urlad = null;
String urlu = null;
String urls = null;
String urlunsub = null;
String resfiles = null;
String resmodel = null;
int qr;
boolean qb;
ResourceReader resources = trireme.resources;
// Any Throwable, including a missing int id unboxed by getInt, makes the load fail; applyConfig
// runs only when everything loads.
try {
// Host
accountm = resources.getString((short) 49);
// Service URLs
urlc = resources.getString((short) 50);
urlr = resources.getString((short) 51);
urlres = resources.getString((short) 52);
urll = resources.getString((short) 53);
urltm = resources.getString((short) 54);
urlo = resources.getString((short) 55);
urlad = resources.getString((short) 56);
urlu = resources.getString((short) 58);
urls = resources.getString((short) 59);
urlunsub = resources.getString((short) 60);
// Validation of critical values
if (accountm == null) throw new Exception("No host found in res");
// Every service path is required, since each becomes the host followed by that path.
if (urlc == null) throw new Exception("No config URL found in res");
if (urlr == null) throw new Exception("No recog URL found in res");
if (urlres == null) throw new Exception("No result request URL found in res");
if (urll == null) throw new Exception("No get-list URL found in res");
if (urltm == null) throw new Exception("No addOn prices URL found in res");
if (urlo == null) throw new Exception("No order URL found in res");
if (urlad == null) throw new Exception("No get-addons URL found in res");
if (urlu == null) throw new Exception("No user details URL found in res");
if (urls == null) throw new Exception("No subscribe URL found in res");
if (urlunsub == null) throw new Exception("No unsubscribe URL found in res");
// Prefix the host to each of the service URLs
accountm = ensureHttpPrefix(accountm);
accountId = accountm;
endpointUrl = accountm+urlc;
serverUrl = accountm+urlr;
clientId = accountm+urlres;
clientKey = accountm+urll;
deviceModel = accountm+urltm;
deviceVendor = accountm+urlo;
osVersion = accountm+urlad;
locale = accountm+urlu;
countryCode = accountm+urls;
channel = accountm+urlunsub;
if ((resmodel = resources.getString((short) 67)) == null) {
throw new Exception("No config service found in res");
}
packageName = resmodel;
qr = resources.getInt((short) 33);
// Status changes only for values above zero.
if (qr>0) setStatus(qr);
qb = resources.getBoolean((short) 129);
this.hasSavedData = qb;
if (hasSavedData == true) {
// Id 131 is required when saved data is on; a missing value fails the load with
// NullPointerException.
savedString = resources.getString((short) 130);
resfiles = resources.getString((short) 131);
savedBytes = ByteConverter.toBytes(resfiles.toUpperCase());
}
// Ids 22 to 25 are all required; a missing one makes getInt throw.
qr = resources.getInt((short) 22);
((App) trireme).settings.eTokenBase =  qr;
qr = resources.getInt((short) 23);
((App) trireme).settings.aTokenBase =  qr;
qr = resources.getInt((short) 24);
((App) trireme).settings.recogBase =  qr;
qr = resources.getInt((short) 25);
((App) trireme).settings.rowBase =  qr;
} catch (Throwable te) {
te.printStackTrace();
((App) trireme).log(this, "load failed: "+te+"; "+te.getMessage());
setError(0, te.getMessage());
return false;
}
applyConfig();
return true;
}
}
