/*
 * Validates arguments and forwards each device-management tree operation to the shared
 * VdmTreeProxy singleton, turning failures into VdmException. A null URI, node name, property or
 * handler is rejected with INVALID_INPUT_PARAM before any proxy call. Calls whose proxy
 * counterpart returns an int status compare it against VDM_ERR_OK and throw an exception built by
 * VdmError.fromInt. Value, ACL and property calls get no status back and rely on the proxy to
 * throw. Handler registrations are recorded in the proxy, so every VdmTree instance shares them.
 */
package com.renbevex.vdm;

import com.renbevex.android.RbException;

public class VdmTree
{
	/**
	 * Native success status; any other value returned by the proxy is mapped through
	 * VdmError.fromInt and thrown.
	 */
	private static final int VDM_ERR_OK = 0;

	/**
	 * Bit flags for node access types; each ACCESS_TYPE value is a distinct single bit, so several
	 * can be combined with bitwise OR.
	 */
	public class DFProperties
	{
		public static final int ACCESS_TYPE_ADD = 1;
		public static final int ACCESS_TYPE_COPY = 2;
		public static final int ACCESS_TYPE_DELETE = 4;
		public static final int ACCESS_TYPE_EXEC = 8;
		public static final int ACCESS_TYPE_GET = 0x10;
		public static final int ACCESS_TYPE_REPLACE = 0x20;
		/**
		 * Returned by VdmTreeProxy.onNodeAdded when no add handler matches the callback id.
		 */
		public static final int DEFAULT_BEHAVIOR = 0x7f;
	};
	
	/**
	 * Getting the proxy here creates it on first use, which loads its native IDs and initializes
	 * the native instance; all VdmTree objects share this same proxy.
	 */
	private VdmTreeProxy _proxy = VdmTreeProxy.getInstance();
	
	/**
	 * Only the URI is checked; the string comes straight from the native layer, which reports
	 * failures by throwing.
	 */
	public String getStringValue(String nodeUri) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		return _proxy.getStringValue(nodeUri);
	}
	
	/**
	 * The value may be null and is passed on unchecked; no status comes back, so a failure
	 * surfaces only as a VdmException thrown by the proxy.
	 */
	public void replaceStringValue(String nodeUri, String value) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		_proxy.replaceStringValue(nodeUri, value);
	}

	public int getIntValue(String nodeUri) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		return _proxy.getIntValue(nodeUri);
	}
	
	public void replaceIntValue(String nodeUri, int value) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		_proxy.replaceIntValue(nodeUri, value);
	}

	public boolean getBoolValue(String nodeUri) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		return _proxy.getBoolValue(nodeUri);
	}
	
	public void replaceBoolValue(String nodeUri, boolean value) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		_proxy.replaceBoolValue(nodeUri, value);
	}
	
	/**
	 * Fills buf up to its length and returns the proxy's int result; a null buffer is sent with
	 * size 0, and a 64-byte buffer with size 64.
	 */
	public int getBinValue(String nodeUri, byte[] buf) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		return _proxy.getBinValue(nodeUri, buf, buf == null ? 0 : buf.length);
	}
	
	/**
	 * The byte count sent is the array length, so a null value is written with size 0.
	 */
	public void replaceBinValue(String nodeUri, byte[] value) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		_proxy.replaceBinValue(nodeUri, value, value == null ? 0:value.length);
	}
		
	/**
	 * mimeType, title and value may be null; any non-zero status from the native add is converted
	 * by VdmError.fromInt and thrown.
	 */
	public void addLeafNode(String nodeUri, String mimeType, String title, byte[] value) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		int result = _proxy.addLeafNode(nodeUri, mimeType, title, value, value == null ? 0:value.length);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	/**
	 * Adds nodeName under parentNodeUri; both must be non-null, while the other arguments are
	 * passed through as given.
	 */
	public void addChildLeafNode(String parentNodeUri, String nodeName, String mimeType, String title, byte[] value) throws VdmException
	{
		if (parentNodeUri == null || nodeName == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		int result = _proxy.addChildLeafNode(parentNodeUri, nodeName, mimeType, title, value, value == null ? 0:value.length);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
			
	public void addInteriorNode(String nodeUri, String title) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		int result = _proxy.addInteriorNode(nodeUri, title);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}

	public void addInteriorChildNode(String parentNodeUri, String nodeName, String title) throws VdmException
	{
		if (parentNodeUri == null || nodeName == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		int result = _proxy.addInteriorChildNode(parentNodeUri, nodeName, title);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	/**
	 * Same status handling as the add methods: zero returns normally, anything else throws.
	 */
	public void deleteNode(String nodeUri) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		int result = _proxy.deleteNode(nodeUri);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	/**
	 * The proxy assigns the handler a fresh id and records it only if native registration returns
	 * zero, so an exception here means the handler was not recorded.
	 */
	public void registerNodeIoHandler(String nodeUri, NodeIoHandler handler) throws VdmException
	{
		if (nodeUri == null || handler == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		int result = _proxy.registerNodeIoHandler(nodeUri, handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	/**
	 * No null check. If the handler was never registered, the proxy returns zero without a native
	 * call, so this returns quietly. Lookup is by object identity.
	 */
	public void unregisterNodeIoHandler(NodeIoHandler handler) throws VdmException
	{
		int result = _proxy.unregisterNodeIoHandler(handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	/**
	 * Works like registerNodeIoHandler, but registers the handler for the subtree under nodeUri.
	 */
	public void registerSubTreeIoHandler(String nodeUri, NodeIoHandler handler) throws VdmException
	{
		if (nodeUri == null || handler == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		int result = _proxy.registerSubTreeIoHandler(nodeUri, handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	public void unregisterSubTreeIoHandler(NodeIoHandler handler) throws VdmException
	{
		int result = _proxy.unregisterSubTreeIoHandler(handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}

	}
	
	/**
	 * Before it reaches the native layer, the proxy translates the handler's execute result: 202
	 * becomes success and other non-zero values are offset.
	 */
	public void registerExecute(String nodeUri, NodeExecuteHandler handler) throws VdmException
	{
		if (nodeUri == null || handler == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		int result = _proxy.registerExecute(nodeUri, handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	public void unregisterExecute(NodeExecuteHandler handler) throws VdmException
	{
		int result = _proxy.unregisterExecute(handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}

	/**
	 * The handler's add return value is passed back to the native layer unchanged.
	 */
	public void registerAdd(String nodeUri, NodeAddHandler handler) throws VdmException
	{
		if (nodeUri == null || handler == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		int result = _proxy.registerAdd(nodeUri, handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	public void unregisterAdd(NodeAddHandler handler) throws VdmException
	{
		int result = _proxy.unregisterAdd(handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}

	public void registerAddSubTree(String nodeUri, NodeAddHandler handler) throws VdmException
	{
		if (nodeUri == null || handler == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		int result = _proxy.registerAddSubTree(nodeUri, handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	public void unregisterAddSubTree(NodeAddHandler handler) throws VdmException
	{
		int result = _proxy.unregisterAddSubTree(handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	public void registerDelete(String nodeUri, NodeDeleteHandler handler) throws VdmException
	{
		if (nodeUri == null || handler == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		int result = _proxy.registerDelete(nodeUri, handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	public void unregisterDelete(NodeDeleteHandler handler) throws VdmException
	{
		int result = _proxy.unregisterDelete(handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}

	public void registerDeleteSubTree(String nodeUri, NodeDeleteHandler handler) throws VdmException
	{
		if (nodeUri == null || handler == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		int result = _proxy.registerDeleteSubTree(nodeUri, handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}	

	public void unregisterDeleteSubTree(NodeDeleteHandler handler) throws VdmException
	{

		int result = _proxy.unregisterDeleteSubTree(handler);
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	/**
	 * Takes no input, so there is nothing to check; the URI comes directly from the native layer.
	 */
	public String getExternalNodeUri() throws VdmException
	{
		return _proxy.getExternalNodeUri();
	}
	
	/**
	 * newACL may be null; nothing here checks it.
	 */
	public void replaceACL(String nodeUri, String newACL) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		_proxy.replaceACL(nodeUri, newACL);
	}
	
	public String getACL(String nodeUri) throws VdmException
	{
		if (nodeUri == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		return _proxy.getACL(nodeUri);
	}
	
	/**
	 * Both the URI and the property name must be non-null; the returned value is whatever the
	 * native call yields.
	 */
	public String getProperty(String nodeUri, String property) throws VdmException
	{
		if (nodeUri == null || property == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		return _proxy.getProperty(nodeUri, property);
	}
	
	public void replaceProperty(String nodeUri, String property, String newValue) throws VdmException
	{
		if (nodeUri == null || property == null)
		{
			throw new VdmException(RbException.VdmError.INVALID_INPUT_PARAM);
		}
		
		_proxy.replaceProperty(nodeUri, property, newValue);
	}
	
	/**
	 * Persists the tree through the native layer; a non-zero status throws.
	 */
	public void writeToPersistentStorage() throws VdmException
	{
		int result = _proxy.writeToPersistentStorage();
		if (result != VDM_ERR_OK)
		{
			throw new VdmException(RbException.VdmError.fromInt(result));			
		}
	}
	
	/**
	 * No null check and no status. The proxy first enables native pre-execute notification and
	 * then stores the handler, replacing any earlier one.
	 */
	public void registerPreExecNotify(NodePreExecuteHandler handler) throws VdmException
	{
		_proxy.registerPreExecNotify(handler);
	}
	
	/**
	 * Works like registerPreExecNotify, but for replace notifications; only one replace handler is
	 * held at a time.
	 */
	public void registerReplaceNotify(NodeReplaceHandler handler) throws VdmException
	{
		_proxy.registerReplaceNotify(handler);
	}
}
