/*
 * Bridges Java to the native device-management library as a lazily created singleton and routes
 * native callbacks back to Java handlers. Loading the class runs initIDs, and constructing the
 * instance runs initInstance. Each register method takes a new id from the static curId counter
 * and registers the path natively with that id. On success it records a NodeHandler, so the on*
 * callbacks, which receive only the id, can find the Java object. Unregistering removes the entry
 * by object identity and re-registers its path natively with id 0, while pre-execute and replace
 * notifications each use one stored handler instead of the id table.
 */
package com.renbevex.vdm;

import java.util.ArrayList;

class VdmTreeProxy
{
	/**
	 * Native success status; also returned to the native caller when a callback finds no handler
	 * or the handler succeeds.
	 */
	private static final int VDM_ERR_OK = 0;	

	/**
	 * Runs once when the class is initialized, before getInstance can build the first instance.
	 */
	static
	{
		initIDs();	
	}
	
	private static VdmTreeProxy _instance = null;
	/**
	 * Static, so it survives destroy. It is pre-incremented before use, so the first registration
	 * gets id 1 and no recorded handler carries 0, the value unregistration passes. It also
	 * advances when native registration fails, leaving gaps.
	 */
	private static long curId = 0;
	
	private VdmTreeProxy()
	{
		initInstance();
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance and call initInstance
	 * once.
	 */
	public static synchronized VdmTreeProxy getInstance()
	{
		if (_instance == null)
		{
			_instance  = new VdmTreeProxy();
		}
		
		return _instance;
	}
	
	/**
	 * After terminate, clearing _instance makes the next getInstance build a new proxy with an
	 * empty handler list, while curId keeps counting.
	 */
	public void destroy()
	{
		terminate();
		_instance = null;
	}
	
	/**
	 * The native call runs first; if it throws, the previous handler stays in place.
	 */
	public void registerPreExecNotify(NodePreExecuteHandler handler) throws VdmException
	{
		_registerPreExecNotify();
		_preExecHandler = handler;
	}
	
	public void registerReplaceNotify(NodeReplaceHandler handler) throws VdmException
	{
		_registerReplaceNotify();
		_replaceHandler = handler;
	}

	public int registerNodeIoHandler(String uri, NodeIoHandler handler) throws VdmException
	{
		// Example: with curId at 2, this registers id 3 natively and, on status 0, records the
		// handler under 3. On a non-zero status nothing is recorded and that status is returned.
		int _res = _registerNodeIoHandler(uri, ++curId);
		if (_res == VDM_ERR_OK)
		{
			_handlers.add(new NodeHandler(uri, handler, curId));  
		}
		return _res;
	}
	
	public int registerSubTreeIoHandler(String uri, NodeIoHandler handler) throws VdmException
	{
		int _res = _registerSubTreeIoHandler(uri, ++curId);
		if (_res == VDM_ERR_OK)
		{
			_handlers.add(new NodeHandler(uri, handler, curId));  
		}
		
		return _res;		
	}
	
	public int registerExecute(String path, NodeExecuteHandler handler) throws VdmException
	{
		int _res = _registerExecute(path, ++curId);
		if (_res == VDM_ERR_OK)
		{
			_handlers.add(new NodeHandler(path, handler, curId));  
		}
		
		return _res;		
	}
	
	public int registerDelete(String path, NodeDeleteHandler handler) throws VdmException
	{
		int _res = _registerDelete(path, ++curId);
		if (_res == VDM_ERR_OK)
		{
			_handlers.add(new NodeHandler(path, handler, curId));  
		}
		
		return _res;		
	}
	
	public int registerDeleteSubTree(String path, NodeDeleteHandler handler) throws VdmException
	{
		int _res = _registerDeleteSubTree(path, ++curId);
		if (_res == VDM_ERR_OK)
		{
			_handlers.add(new NodeHandler(path, handler, curId));  
		}
		
		return _res;		
	}
	
	public int registerAdd(String path, NodeAddHandler handler) throws VdmException
	{
		int _res = _registerAdd(path, ++curId);
		if (_res == VDM_ERR_OK)
		{
			_handlers.add(new NodeHandler(path, handler, curId));  
		}
		
		return _res;		
	}

	public int registerAddSubTree(String path, NodeAddHandler handler) throws VdmException
	{
		int _res = _registerAddSubTree(path, ++curId);
		if (_res == VDM_ERR_OK)
		{
			_handlers.add(new NodeHandler(path, handler, curId));  
		}
		
		return _res;		
	}
	
	/**
	 * The handler list is shared by all handler kinds, so removal matches whichever entry holds
	 * this object. The stored URI is then re-registered natively with id 0 and that status
	 * returned. An unknown handler returns 0 without a native call.
	 */
	public int unregisterNodeIoHandler(NodeIoHandler handler) throws VdmException
	{
		NodeHandler nh = unregisterHandler(handler);
		if (nh != null)
		{
			return _registerNodeIoHandler(nh._uri, 0);			
		} 
		else
		{
			return VDM_ERR_OK;
		}
	}

	public int unregisterSubTreeIoHandler(NodeIoHandler handler) throws VdmException
	{
		NodeHandler nh = unregisterHandler(handler);
		if (nh != null)
		{
			return _registerSubTreeIoHandler(nh._uri, 0);			
		} 
		else
		{
			return VDM_ERR_OK;
		}
	}
	
	public int unregisterExecute(NodeExecuteHandler handler) throws VdmException
	{
		NodeHandler nh = unregisterHandler(handler);
		if (nh != null)
		{
			return _registerExecute(nh._uri, 0);			
		} 
		else
		{
			return VDM_ERR_OK;
		}
	}
	
	public int unregisterDelete(NodeDeleteHandler handler) throws VdmException
	{
		NodeHandler nh = unregisterHandler(handler);
		if (nh != null)
		{
			return _registerDelete(nh._uri, 0);			
		} 
		else
		{
			return VDM_ERR_OK;
		}
	}	
	
	public int unregisterDeleteSubTree(NodeDeleteHandler handler) throws VdmException
	{
		NodeHandler nh = unregisterHandler(handler);
		if (nh != null)
		{
			return _registerDeleteSubTree(nh._uri, 0);			
		} 
		else
		{
			return VDM_ERR_OK;
		}
	}	
	
	public int unregisterAdd(NodeAddHandler handler) throws VdmException
	{
		NodeHandler nh = unregisterHandler(handler);
		if (nh != null)
		{
			return _registerAdd(nh._uri, 0);			
		} 
		else
		{
			return VDM_ERR_OK;
		}
	}	
	
	public int unregisterAddSubTree(NodeAddHandler handler) throws VdmException
	{
		NodeHandler nh = unregisterHandler(handler);
		if (nh != null)
		{
			return _registerAddSubTree(nh._uri, 0);			
		} 
		else
		{
			return VDM_ERR_OK;
		}
	}	
	
	private native static void initIDs();
	private native void initInstance();
	public native void terminate();
	public native String getStringValue(String nodeUri) throws VdmException;
	public native void replaceStringValue(String nodeUri, String newValue) throws VdmException;
	public native int getIntValue(String nodeUri) throws VdmException;
	public native void replaceIntValue(String nodeUri, int newValue) throws VdmException;
	public native boolean getBoolValue(String nodeUri) throws VdmException;
	public native void replaceBoolValue(String nodeUri, boolean newValue) throws VdmException;
	public native int getBinValue(String nodeUri, byte[] buf, int bufSize) throws VdmException;
	public native void replaceBinValue(String nodeUri, byte[] buf, int bufSize) throws VdmException;
	public native int addLeafNode(String nodeUri, String mimeType, String title, byte[] value, int valueSize) throws VdmException;
	public native int addChildLeafNode(String parentNodeUri, String nodeName, String mimeType, String title, byte[] value, int valueSize) throws VdmException;
	public native int addInteriorNode(String nodeUri, String title) throws VdmException;
	public native int addInteriorChildNode(String parentNodeUri, String nodeName, String title) throws VdmException;
	public native int deleteNode(String nodeUri) throws VdmException;
	public native String getExternalNodeUri() throws VdmException;
	private native int _registerNodeIoHandler(String uri, long id) throws VdmException;
	private native int _registerSubTreeIoHandler(String uri, long id) throws VdmException;
	private native int _registerExecute(String path, long id) throws VdmException;
	private native int _registerDelete(String path, long id) throws VdmException;
	private native int _registerDeleteSubTree(String path, long id) throws VdmException;
	private native int _registerAdd(String path, long id) throws VdmException;
	private native int _registerAddSubTree(String path, long id) throws VdmException;	
	public native void _registerPreExecNotify() throws VdmException;
	public native void _registerReplaceNotify() throws VdmException;
	public native String getACL(String nodeUri) throws VdmException;
	public native void replaceACL(String nodeUri, String acl) throws VdmException;
	public native String getProperty(String nodeUri, String property) throws VdmException;
	public native void replaceProperty(String nodeUri, String property, String newValue) throws VdmException;
	public native int writeToPersistentStorage() throws VdmException;
	
	/* called from JNI */

	public 	int onReadNode(long id, byte[] buffer, int offset, int[] bytesRead)
	{
		// Reached from JNI with the id given at registration; bytesRead is a one-element out array
		// set to the handler's read result. An unknown id returns 0 and leaves bytesRead
		// untouched, and a VdmException becomes its error code.
		int _res = VDM_ERR_OK;
		
		NodeIoHandler io = (NodeIoHandler) find(id);
		if (io != null)
		{
			try
			{
				bytesRead[0] = io.read(offset, buffer);
			}
			catch (VdmException e)
			{
				_res = e.getError().val;
			}
		}
		
		return _res;
	}
	
	/**
	 * Passes total to the handler's write. An unknown id is reported as success, and a
	 * VdmException is returned as its error code.
	 */
	public int onWriteNode(long id, byte[] buffer, int offset, int total)
	{
		int _res = VDM_ERR_OK;
		
		NodeIoHandler io = (NodeIoHandler) find(id);
		if (io != null)
		{
			try
			{
				io.write(offset, buffer, total);
			}
			catch (VdmException e)
			{
				_res = e.getError().val;
			}
		}
		
		return _res;
	}
	
	public int onExecuteNode(long id, byte[] correlator, String path)
	{
		int _res = VDM_ERR_OK;
		
		NodeExecuteHandler handler = (NodeExecuteHandler) find(id);
		if (handler != null)
		{			
			try
			{
				_res = handler.execute(correlator, path);
				// status 202 counts as success
				if(_res == 202){
					_res = VDM_ERR_OK;
				}
				
				// shift any other non-zero status into the vendor-specific range
				if(_res != VDM_ERR_OK){
					// Example: a return of 5 becomes 12293, while a 202 was already turned into 0
					// above and so is not offset.
					_res = _res + 12288;
				}
			}
			catch (VdmException e)
			{
				// Error codes from a VdmException are returned as they are, without the offset.
				_res = e.getError().val;
			}
		}
		
		return _res;		
	}	
	
	/**
	 * Same shape as onWriteNode: an unknown id means success, and a VdmException becomes its error
	 * code.
	 */
	public int onNodeDeleted(long id, String path)
	{
		int _res = VDM_ERR_OK;
		
		NodeDeleteHandler handler = (NodeDeleteHandler) find(id);
		if (handler != null)
		{			
			try
			{
				handler.delete(path);
			}
			catch (VdmException e)
			{
				_res = e.getError().val;
			}
		}
		
		return _res;		

	}
	
	/**
	 * Unlike the other callbacks, nothing is caught here, so a VdmException from the handler
	 * propagates to the native caller. With no matching handler, DEFAULT_BEHAVIOR is returned.
	 */
	public int onNodeAdded(long id, byte[] path, int pathLength, int type, String format, String nodeName, int operationPhase) throws VdmException
	{
		int _res = VdmTree.DFProperties.DEFAULT_BEHAVIOR;
		
		NodeAddHandler handler = (NodeAddHandler) find(id);
		if (handler != null)
		{
			_res = handler.add(path, pathLength, type, format, nodeName, operationPhase);
		}
		
		return _res;
	}
	
	/**
	 * Forwards to the single handler stored by registerPreExecNotify and returns its result to the
	 * native caller; ids play no part.
	 */
	public int onPreExecNode(String path)
	{
		return _preExecHandler.onPreExecuteNode(path);
	}
	
	/**
	 * All arguments are passed unchanged to the handler stored by registerReplaceNotify.
	 */
	public void onReplaceNode(String sessionId, int sessionType, byte[] uri, int uriSize, int contentFormat, String contentFormatType, String mac, int size, int type)
	{
		_replaceHandler.onReplaceNode(sessionId, sessionType, uri, uriSize, contentFormat, contentFormatType, mac, size, type);		
	}
	
	/**
	 * Ties the registered path and its id to the Java handler; _uri is kept so unregistering can
	 * re-register it with id 0.
	 */
	private class NodeHandler
	{
		public NodeHandler(String uri, Object obj, long id)
		{
			_obj = obj;
			// new String gives the entry its own String object holding the same characters.
			_uri = new String(uri);
			_id = id;
		}
		
		public String _uri;
		public Object _obj;
		public long _id;
	}

	/**
	 * Linear scan that returns the first handler with this id, or null; callers cast the result to
	 * the handler type they expect.
	 */
	public Object find(long id)
	{
		for (int i = 0; i < _handlers.size(); i++)
		{
			NodeHandler nh = _handlers.get(i);
			if (nh._id == id)
			{
				return nh._obj;
			}
		}
		
		return null;
	}
	
	/**
	 * Compares with ==, not equals, and removes only the first matching entry, returning it so the
	 * caller can reuse its URI; returns null if none matches.
	 */
	public NodeHandler unregisterHandler(Object obj)
	{
		for (int i = 0; i < _handlers.size(); i++)
		{
			NodeHandler nh = _handlers.get(i);
			if (nh._obj == obj)
			{
				_handlers.remove(i);
				return nh;
			}
		}
		
		return null;
	}
	
	/**
	 * Entries are added only after a native registration returns 0, and removed only by
	 * unregisterHandler.
	 */
	ArrayList<NodeHandler> _handlers = new ArrayList<NodeHandler>(); 
	
	/**
	 * Set by registerPreExecNotify; one handler at a time, replaced on each call.
	 */
	private NodePreExecuteHandler _preExecHandler;
	private NodeReplaceHandler _replaceHandler;}
