/*
 * Registers the device with a configuration endpoint, keeps the returned details in the record
 * store "trireg" and pushes them into the App's Config. The constructor loads any saved record
 * first, which through applyConfig already configures Config; register() then requests fresh
 * details, saves them and applies them again. A saved record counts as valid only for the same
 * device id and network operator and while not expired. confirmIdentity, confirmProfile and
 * confirmService each persist one step flag. Errors from every step land in hasError, errorCode
 * and errorMessage through setError.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import trireme.Trireme;

public abstract class RegistrationManager
{
    public Trireme trireme;
    /**
     * Step flags set by the confirm methods and written to the stored record.
     */
    public boolean identityDone, profileDone, serviceDone;
    public String hostUrl, packageName;
    public String endpointUrl, recogniseUrl, resultUrl, listUrl;
    public String pricesUrl, orderUrl, addonsUrl, userUrl, subscribeUrl, unsubscribeUrl;
    public String searchUrl, serviceName, imei;
    /**
     * upgradeUrl is set by register() only when the response carries an upgrade URL together with
     * at least one of its two messages; clearUpgradeInfo resets it.
     */
    public String upgradeUrl;
    public boolean upgradeAvailable;
    public String okMessage, failMessage;
    /**
     * When hasSavedData is false, restoreSavedData nulls Config's saved string and bytes instead
     * of handing these fields over.
     */
    public boolean hasSavedData;
    public byte[] savedBytes = null;
    public String savedString;

    // Non-persistent.
    public boolean storeFull;
    public boolean hasError;
    public int errorCode;
    public String errorMessage = null;

    public String chartUrl, tagList, recommendedModel;
    /**
     * Starts true but is set false in the constructor. It becomes true again only after an
     * acceptable stored record or a successful register().
     */
    public boolean configValid = true;
    public boolean hasRecommendations;
    public String networkOperator, subscriberId, overrideId;
    /**
     * Epoch milliseconds of the last successful register() response; loadRegistration checks this
     * value for expiry.
     */
    public long registeredAt;
    public String regCode, regWord;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public RegistrationManager(Trireme context)
    {
        // trireme must be an App, because applyConfig and loadRegistration cast it.
        trireme = context;
        errorCode = 0;
        errorMessage = null;
        hasRecommendations = false;
        serviceDone = false;
        profileDone = false;
        identityDone = false;
        storeFull = false;
        // The device id, or "unknown" when there is none, becomes the default imei.
        // loadRegistration may then replace it with the stored override id, even a null one.
        imei = trireme.getDeviceId();
        imei = imei != null ? imei : "unknown";
        configValid = false;
        // Runs last so trireme and imei are already set. Of the steps in the constructor, only
        // this one can turn configValid back to true.
        loadRegistration();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////

    public abstract boolean checkReady();

    /**
     * Copies every endpoint URL into Config, but sets imei and serviceName only when they are
     * non-null, so Config keeps its old values otherwise. It then refreshes the connection and
     * hands over the saved data. An ErrorCodes failure is recorded through setError with no
     * message and makes the method return false.
     */
    public final boolean applyConfig()
    {
        try
        {
            App x = (App)trireme;
            Config cnf = x.config;
            cnf.setRecogniseUrl(recogniseUrl);
            cnf.setResultUrl(resultUrl);
            cnf.setListUrl(listUrl);
            cnf.setPricesUrl(pricesUrl);
            cnf.setOrderUrl(orderUrl);
            cnf.setAddonsUrl(addonsUrl);
            cnf.setUserUrl(userUrl);
            cnf.setSubscribeUrl(subscribeUrl);
            cnf.setUnsubscribeUrl(unsubscribeUrl);
            cnf.applicationId = x.getApplicationId();
            if (imei != null)
            {
                cnf.setImei(imei);
            }
            if (serviceName != null)
            {
                cnf.setServiceName(serviceName);
            }
            x.updateConnection();
            restoreSavedData();
            return true;
        }
        catch (ErrorCodes e)
        {
            e.printStackTrace();
            setError(e.code, null);
            return false;
        }
    }

    public final void restoreSavedData()
    {
        Config cnf = ((App)trireme).config;
        if (hasSavedData)
        {
            cnf.savedString = savedString;
            cnf.savedBytes = savedBytes;
        }
        else
        {
            cnf.savedString = null;
            cnf.savedBytes = null;
        }
    }

    /**
     * The field is kept even if pushing the value into Config throws, because such exceptions are
     * swallowed.
     */
    public final void setImei(String s)
    {
        imei = s;
        try
        {
            App x = (App)trireme;
            Config cnf = x.config;
            cnf.setImei(s);
        }
        catch (Exception e)
        {
        }
    }

    public final void setStatus(int status)
    {
        ((App)trireme).status = status;
    }

    public final void setError(int code, String message)
    {
        // setError(0, null) clears the error state; register() relies on this when it starts.
        hasError = code != 0 || message != null;
        errorCode = code;
        errorMessage = message;
    }

    /**
     * Requests the configuration from the server, then stores and applies the returned
     * registration details.
     */
    public final boolean register()
    {
        setError(0, null);
        // configValid stays false on every early return; only the success branch below sets it.
        configValid = false;
        String m = trireme.getModelName();
        String r = ((App)trireme).getModelVersion();
        String deviceId = trireme.getDeviceId();
        String imsi = ((App)trireme).getImsi();
        boolean status = false;
        {
            Config cnf = ((App)trireme).config;
            try
            {
                // The model, version and IMSI are sent as "unknown" when the platform gives none.
                // hostname is added only when that system property exists.
                Hashtable p = new Hashtable(7);
                p.put("modelName", m != null ? m : "unknown");
                p.put("modelVersion", r != null ? r : "unknown");
                p.put("imsi", imsi != null ? imsi : "unknown");
                p.put("applicationIdentifier", ((App)trireme).getApplicationId());
                p.put("appName", ((App)trireme).appName);
                p.put("appVersion", ((App)trireme).appVersion);
                String h = ((App)trireme).getProperty("microedition.hostname");
                if (h != null)
                {
                    p.put("hostname", h);
                }
                cnf.timestamp = Clock.current().toString();
                cnf.setServiceName(packageName);
                // Before the request, the imei is the kept override id if there is one, else the
                // device id, else "unknown".
                setImei(overrideId != null ? overrideId : (deviceId != null ? deviceId : "unknown"));
                restoreSavedData();
                ServiceResponse sr;
                // An error response records its code and message and returns false without
                // touching the stored registration.
                if ((sr = cnf.request(endpointUrl, p, true)).isError())
                {
                    ((App)trireme).log(this, "requestConfig failed: " + (sr.getErrorMessage() + " / " + sr.getErrorCode()));
                    setError(sr.getErrorCode(), sr.getErrorMessage());
                    return status;
                }
                String service = sr.get("service");
                String guid = sr.get("guid");
                String messageOk = sr.get("messageok");
                String messageKo = sr.get("messageko");
                String upgrade = sr.get("upgrade");
                String code = sr.get("regcode");
                String word = sr.get("regword");
                String chart = sr.get("chart");
                String model = sr.get("model");
                String search = sr.get("searchurl");
                String tags = sr.get("taglist");
                String recommendations = sr.get("recommendations");
                // A kept override id always wins over the server's guid. On a first success the
                // guid becomes the override id further down, so later registrations reuse it.
                guid = overrideId != null ? overrideId : guid;
                if (upgrade != null && (messageOk != null || messageKo != null))
                {
                    upgradeUrl = ensureHttpPrefix(upgrade);
                    upgradeAvailable = true;
                }
                setImei(guid != null ? guid : (deviceId != null ? deviceId : "unknown"));
                regCode = code;
                regWord = word;
                recommendedModel = model;
                // The current device id and operator are stored so that loadRegistration can
                // reject the record once either of them changes.
                subscriberId = trireme.getDeviceId();
                networkOperator = trireme.getNetworkOperator();
                overrideId = overrideId != null ? overrideId : guid;
                registeredAt = System.currentTimeMillis();
                chartUrl = chart;
                searchUrl = search;
                tagList = tags;
                hasRecommendations = recommendations != null;
                serviceName = service != null ? service : serviceName;
                // The record is saved before the cancel check, so a cancelled registration still
                // keeps what the server returned.
                saveRegistration();
                if (trireme.process(trireme.commands.cancel))
                {
                    return status;
                }
                okMessage = messageOk;
                failMessage = messageKo;
                // Success needs a service name and no failure message. When messageko is present,
                // the data is still saved and applied, but register() returns false.
                if (messageKo == null && service != null)
                {
                    status = true;
                    configValid = true;
                }
                // A failure inside applyConfig only sets the error fields; it does not change the
                // status this method returns.
                applyConfig();
            }
            catch (ErrorCodes se)
            {
                ((App)trireme).log(this, "config failed (se)", se);
                setError(se.code, se.getMessage());
                return status;
            }
            catch (Exception e)
            {
                ((App)trireme).log(this, "config failed (ex)", e);
                // Any exception other than ErrorCodes is reported with code -1 and its message.
                setError(-1, e.getMessage());
                return status;
            }
        }
        return status;
    }

    public final void clearOkMessage()
    {
        okMessage = null;
    }

    /**
     * Errors on close are ignored. The method returns null in both cases, and its callers discard
     * the result.
     */
    private static RecordStore closeStore(RecordStore st)
    {
        if (st != null)
        {
            try
            {
                st.closeRecordStore();
            }
            catch (Throwable ex) {}
            st = null;
        }
        return st;
    }

    public final void deleteRegistrationStore()
    {
        try
        {
            // Deleting a store that does not exist throws RecordStoreNotFoundException, which is
            // only logged here.
            RecordStore.deleteRecordStore("trireg");
        }
        catch (Throwable e)
        {
            ((App)trireme).log(this, "delete registration failed", e);
        }
    }

    /**
     * Reads record 1 of "trireg" in the same field order that saveRegistration writes, sets the
     * fields, checks validity and applies the config. It returns true whenever a record was read,
     * even if configValid ended false. A missing store returns false silently. Any other
     * exception, such as a short record, a missing record 1 or bad UTF, is logged, and the store
     * is deleted after closing.
     */
    public final boolean loadRegistration()
    {
        boolean status = false;
        boolean failed = false;
        RecordStore st = null;
        try
        {
            st = RecordStore.openRecordStore("trireg", false);
            byte[] data = st.getRecord(1);
            ByteArrayInputStream bas = new ByteArrayInputStream(data);
            try
            {
                DataInputStream s = new DataInputStream(bas);
                try
                {
                    // The version short is read only to keep the stream aligned; its value is not
                    // checked.
                    int version = s.readShort();
                    String overrideId = readOptionalString(s);
                    String networkOperator = readOptionalString(s);
                    String subscriberId = readOptionalString(s);
                    String serviceName = readOptionalString(s);
                    String regCode = readOptionalString(s);
                    String regWord = readOptionalString(s);
                    long registeredAt = s.readLong();
                    this.identityDone = s.readBoolean();
                    this.profileDone = s.readBoolean();
                    this.serviceDone = s.readBoolean();
                    String recommendedModel = readOptionalString(s);
                    String chartUrl = readOptionalString(s);
                    String searchUrl = readOptionalString(s);
                    String tagList = readOptionalString(s);
                    boolean hasRecommended = s.readBoolean();
                    this.serviceName = serviceName;
                    // The stored override id is taken as is. A null override therefore leaves imei
                    // null, and applyConfig then skips setting Config's imei.
                    setImei(overrideId);
                    // The stored registration only holds for the same subscriber and operator and until it expires.
                    boolean configValid = true;
                    // Example: a stored subscriber "A" with a current device id "B" is invalid. A
                    // stored null is valid only if the current device id is also null. The
                    // operator check below follows the same rule.
                    if (subscriberId != null)
                    {
                        configValid = subscriberId.equals(trireme.getDeviceId());
                    }
                    else if (trireme.getDeviceId() != null)
                    {
                        configValid = false;
                    }
                    if (networkOperator != null)
                    {
                        if (!networkOperator.equals(trireme.getNetworkOperator()))
                        {
                            configValid = false;
                        }
                    }
                    else if (trireme.getNetworkOperator() != null)
                    {
                        configValid = false;
                    }
                    // A record that DateFormatter.isExpired reports as expired for the limit 7 is
                    // invalid, even when both ids match.
                    if (DateFormatter.isExpired(registeredAt, 7))
                    {
                        configValid = false;
                    }
                    this.configValid = configValid;
                    this.subscriberId = subscriberId;
                    this.networkOperator = networkOperator;
                    this.overrideId = overrideId;
                    this.regCode = regCode;
                    this.regWord = regWord;
                    this.registeredAt = registeredAt;
                    this.recommendedModel = recommendedModel;
                    this.chartUrl = chartUrl;
                    this.tagList = tagList;
                    this.searchUrl = searchUrl;
                    this.hasRecommendations = hasRecommended;
                    status = true;
                    // The config is applied even when configValid is false, so Config reflects the
                    // stored record either way.
                    applyConfig();
                }
                finally
                {
                    try
                    {
                        s.close();
                    }
                    catch (Throwable e) {}
                }
            }
            finally
            {
                try
                {
                    bas.close();
                }
                catch (Throwable e) {}
            }
        }
        catch (RecordStoreNotFoundException e) {}
        catch (Exception ex)
        {
            ((App)trireme).log(this, "conf load error", ex);
            failed = true;
        }
        finally
        {
            closeStore(st);
        }
        // A damaged store is deleted once it has been closed.
        if (failed)
        {
            try
            {
                RecordStore.deleteRecordStore("trireg");
            }
            catch (Throwable e) {}
        }
        return status;
    }

    /**
     * Writes all persisted fields as one record: a version short of 1, then each optional string
     * as a presence flag followed by UTF text, then the timestamp and the flags. The first save
     * adds the record, which gets id 1 in a new store, and later saves overwrite id 1. A full
     * store sets storeFull; other errors are only logged. storeFull is reset at the start of each
     * call.
     */
    public final void saveRegistration()
    {
        this.storeFull = false;
        RecordStore st = null;
        try
        {
            st = RecordStore.openRecordStore("trireg", true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            try
            {
                DataOutputStream s = new DataOutputStream(bas);
                try
                {
                    // The field order here must match loadRegistration exactly, because the record
                    // carries no field names.
                    s.writeShort(1);
                    writeOptionalString(s, overrideId);
                    writeOptionalString(s, networkOperator);
                    writeOptionalString(s, subscriberId);
                    writeOptionalString(s, serviceName);
                    writeOptionalString(s, regCode);
                    writeOptionalString(s, regWord);
                    s.writeLong(registeredAt);
                    s.writeBoolean(identityDone);
                    s.writeBoolean(profileDone);
                    s.writeBoolean(serviceDone);
                    writeOptionalString(s, recommendedModel);
                    writeOptionalString(s, chartUrl);
                    writeOptionalString(s, searchUrl);
                    writeOptionalString(s, tagList);
                    s.writeBoolean(hasRecommendations);
                    byte[] data = bas.toByteArray();
                    if (0 == st.getNumRecords())
                    {
                        st.addRecord(data, 0, data.length);
                    }
                    else
                    {
                        st.setRecord(1, data, 0, data.length);
                    }
                }
                finally
                {
                    try
                    {
                        s.close();
                    }
                    catch (Throwable e) {}
                }
            }
            finally
            {
                try
                {
                    bas.close();
                }
                catch (Throwable e) {}
            }
        }
        catch (RecordStoreFullException rfe)
        {
            ((App)trireme).log(this, "reg: no rms free to save registration!");
            this.storeFull = true;
        }
        catch (Exception ex)
        {
            ((App)trireme).log(this, "reg: save error", ex);
        }
        finally
        {
            closeStore(st);
        }
    }

    private static String readOptionalString(DataInputStream s)
        throws IOException
    {
        // Example: a false flag reads back as null without consuming more bytes. A true flag is
        // followed by writeUTF's two-byte length and then the text.
        return s.readBoolean() ? s.readUTF() : null;
    }

    private static void writeOptionalString(DataOutputStream s, String value)
        throws IOException
    {
        s.writeBoolean(value != null);
        if (value != null)
        {
            s.writeUTF(value);
        }
    }

    /**
     * Each confirm step saves its flag before checking for a cancel command, so the flag persists
     * even when the step then returns false.
     */
    public final boolean confirmIdentity()
    {
        identityDone = true;
        saveRegistration();
        return !trireme.process(trireme.commands.cancel);
    }

    public final boolean confirmProfile()
    {
        profileDone = true;
        saveRegistration();
        return !trireme.process(trireme.commands.cancel);
    }

    public final boolean confirmService()
    {
        serviceDone = true;
        saveRegistration();
        if (trireme.process(trireme.commands.cancel))
        {
            return false;
        }
        // Only a confirmed service that was not cancelled re-applies the config.
        applyConfig();
        return true;
    }

    public static String ensureHttpPrefix(String url)
    {
        if (url.indexOf("://") < 0)
        {
            url = "http://" + url;
        }
        return url;
    }

    public final void clearUpgradeInfo()
    {
        this.upgradeUrl = null;
        this.upgradeAvailable = false;
        // Also clears both server messages, which register() sets only after its cancel check.
        failMessage = null;
        okMessage = null;
    }
}
