package com.renbevex.vdm.scomo;

import com.renbevex.vdm.DownloadDescriptor;
import com.renbevex.vdm.VdmException;
import com.renbevex.vdm.log.VdmLog;

import java.util.Hashtable;

/**
 * Used to manage DPs, according to their instance pointers.
 */
@SuppressWarnings("nls")
class VdmScomoDpProxy {

	/**
	 * Initializes the IDs required by the native layer.
	 */

	private VdmScomoDpProxy() {
		// The native IDs are set up once, when the single proxy is first made.
		initIDs();
	}

	/**
	 * @return the VdmScomoDpProxy object.
	 */
	public static synchronized VdmScomoDpProxy getInstance() {
		if (_instance == null) {
			_instance = new VdmScomoDpProxy();
		}
		return _instance;
	}

	/**
	 * Adding DP object to hash table using the instance as a key.
	 * 
	 * @param dpName
	 *            the string DP name.
	 * @param dp
	 *            the VdmScomoDp to be added.
	 * @return int dp instance.
	 */
	public int addDp(String dpName, VdmScomoDp dp) {
		int dpInstance = createInstance(dpName);
		// Each native handle maps to its Java DP; a reused handle overwrites the earlier entry.
		dpTable.put(dpInstance, dp);

		return dpInstance;
	}

	/**
	 * Destroys the native DP instance, if it is set.
	 * 
	 * @param dpInstance
	 *            the int DP instance to be removed.
	 */
	public void removeDp(int dpInstance) {
		if (dpInstance != 0) {
			// 0 means there is no native instance; the dpTable entry goes with the native instance.
			destroyInstance(dpInstance);
			dpTable.remove(dpInstance);
		}
	}

	@Override
	protected void finalize() {
	}

	/**
	 * Initializes the IDs required by the native layer.
	 */
	private native static void initIDs();

	/**
	 * Allocates and saves the objects required by the native layer.
	 * 
	 * @param dpName
	 *            the string DP name.
	 * @return int native allocated id.
	 */
	public native int createInstance(String dpName);

	/**
	 * Dellocates native objects allocated by the instance.
	 * 
	 * @param dpInstance
	 *            the int DP instance to be removed.
	 */
	public native void destroyInstance(int dpInstance);

	/**
	 * Send report session according to the result of the DP installation.
	 * 
	 * @param dpInstance
	 *            the VdmScomoDP.
	 * @param result
	 *            the installation result.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void triggerReportSession(int dpInstance, int result) throws VdmException;

	/**
	 * Resumes the DP download.
	 * 
	 * @param dpInstance
	 *            the VdmScomoDp.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void resumeDLSession(int dpInstance) throws VdmException;

	/**
	 * Executes the installation.
	 * 
	 * @param dpInstance
	 *            the VdmScomoDp.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native void executeInstall(int dpInstance) throws VdmException;

	/**
	 * Gets the installation status.
	 * 
	 * @param dpInstance
	 *            the VdmScomoDp.
	 * @return integer containing the install status.
	 * @throws VdmException
	 *             is thrown in case of a VdmException error.
	 */
	public native int getInstallStatus(int dpInstance) throws VdmException;

	public native String getId(int dpInstance) throws VdmException;

	public native String getUrl(int dpInstance) throws VdmException;

	public native String getPkgName(int dpInstance) throws VdmException;

	public native String getDescription(int dpInstance) throws VdmException;

	public native String getEnvType(int dpInstance) throws VdmException;

	public native String getType(int dpInstance) throws VdmException;

	public native String getInstallParams(int dpInstance) throws VdmException;

	public native String getDeliveryPkgPath(int dpInstance) throws VdmException;

	/**
	 * Native callback asking the DP handler to confirm the download.
	 */
	private boolean confirmDownload(DownloadDescriptor dd, int instance) {
		VdmLog.v("vDM", "confirmDownload");

		// An unregistered handle throws NullPointerException. A DP whose handler was never set,
		// such as a DP created at startup, declines the download.
		VdmScomoDp dp = dpTable.get(instance);
		VdmScomoDpHandler handler = dp.getHandler();
		return handler != null && handler.confirmDownload(dp, dd);
	}

	/**
	 * Native callback asking the DP handler to confirm the installation.
	 */
	private boolean confirmInstall(int instance) {
		VdmLog.v("vDM", "confirmInstall");

		VdmScomoDp dp = dpTable.get(instance);
		VdmScomoDpHandler handler = dp.getHandler();
		return handler.confirmInstall(dp);
	}

	/**
	 * Native callback asking the DP handler to execute the installation.
	 */
	private ScomoOperationResult executeInstall(String deliveryPkgPath, boolean isActive, int instance) {
		VdmLog.v("vDM", "executeInstall");

		// The native side passes the delivery package path and active flag straight to the
		// handler, which returns the operation result.
		VdmScomoDp dp = dpTable.get(instance);
		VdmScomoDpHandler handler = dp.getHandler();
		return handler.executeInstall(dp, deliveryPkgPath, isActive);
	}

	private Hashtable<Integer, VdmScomoDp> dpTable = new Hashtable<Integer, VdmScomoDp>();
	private static VdmScomoDpProxy _instance = null;
}
