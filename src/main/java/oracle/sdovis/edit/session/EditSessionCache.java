package oracle.sdovis.edit.session;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.edit.session.store.EditSessionStore;

/** A cache of edit session descriptors.
  * 
  * */
public class EditSessionCache{
	/** Standard log for MapViewer */
	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
		
	/** Name of the datasource that owns this cache */
	protected String dsName;
	/** Hash to hold edit session descriptors*/
	protected Hashtable editSessions; //key is userName+":"+editSessionName and value is CacheEntry
	/** Max size of the cache */
	protected int  maxSize = 9999;
	/** Pluggable layer that provides methods to retrieve cached objects */
	protected EditSessionStore editStore = null;
	
	/** Constructor.
	  * @param dsName Name of the datasource that owns this cache.
	  * @param editStore Store used to load edit sessions that are not cached. */
	public EditSessionCache(String dsName, EditSessionStore editStore){
		// The datasource name is only used for identification and in log messages.
		this.dsName = dsName;		
		editSessions = new Hashtable(37);

		this.editStore = editStore;
	}
	
  /** Return the datasource that this cache instance is relevant to.
    * */
	public String getDataSourceName()
	{
		return dsName;
	}

  /** Get cached edit session descriptor and load it from store if it is not cached. */
	public synchronized EditSessionDescriptor getOrLoadSessionDefinition(String espName, String userName){
		// Names are matched without regard to case, and both the cache key and the store lookup
		// use the upper-cased names. A null name throws NullPointerException here.
		espName = espName.toUpperCase();
		userName = userName.toUpperCase();
				
		// The key is "USER:SESSION". A user or session name that contains ':' can produce the same
		// key as another pair.
		String key = userName+":"+espName;
		
		// first try to get the edit session from the cached items
		CacheEntry entry = (CacheEntry)editSessions.get(key);
		// found the edit session in cache, and return it
		if (entry != null){ 
			// A cache hit refreshes the entry's last-used time.
			entry.mark();
			return entry.sessionDef;
		}

		entry = null;

		try{
			// On a miss the store is asked for the session, and the result is cached only if it is
			// not null. A null result is returned without being cached, so a later lookup asks
			// the store again.
			EditSessionDescriptor descr = 
			    this.editStore.getEditSession(espName, userName);
			if (descr != null)
				putSessionDefinition(espName, userName, descr);

			return descr;
		}catch(Exception ex){
			// Any failure from the store or from caching is logged and reported to the caller only
			// as a null return.
			log.log(Level.SEVERE, "[datasource:"+this.dsName+"] cannot load edit session "+espName+" for user "+userName, ex);
		}
		
		return null;
	}

  /** Put a session definition into this cache */
  public void putSessionDefinition(String espName, String userName, EditSessionDescriptor sessionDef){
  	// Not synchronized, unlike getOrLoadSessionDefinition. A put replaces any existing entry for
  	// the same user and session.
  	espName = espName.toUpperCase();
  	userName = userName.toUpperCase();
	
  	// purge if necessary
  	if(editSessions.size() > maxSize) purge();

  	// make a new cache entry
		CacheEntry entry = new CacheEntry(sessionDef);   	
  	// Size is checked before insertion, so the cache can reach maxSize + 1 entries before purge is
  	// called. Because purge does nothing, growth is not bounded.
  	editSessions.put(userName+":"+espName, entry);
  }

	/** Remove an edit session */
	public void remove(String espName, String userName){
		espName = espName.toUpperCase();
		userName = userName.toUpperCase();

		editSessions.remove(userName+":"+espName);		
	}
	
  /** Remove all entries */
  public void removeAll(){
    editSessions.clear();
  }

  public void removeUserSessions(String userName)
  {
  	if (userName==null)
  		return;
  	
  	ArrayList keyList=new ArrayList();
  	
  	// Keys are copied to an array first so that entries can be removed without changing the
  	// collection while it is being enumerated.
  	String[] keys = getCachedSessionNames();

  	if (keys ==null || keys.length==0)
  		return;
  	
  	for (int i=0;i<keys.length;i++)
  	{
  		// The prefix includes the ':' separator, so user "AB" does not match keys for user "ABC".
  		// The user name is upper-cased to match the stored keys.
  		if (keys[i].startsWith(userName.toUpperCase()+":"))
  			keyList.add(keys[i]);
  	}
  	
  	if (keyList.size() > 0)
  	{
  		for (int i=0;i<keyList.size();i++) {
  			editSessions.remove(keyList.get(i));
  		}
  	}
  }
	
  /** Purging is not implemented; the cache is left unchanged. */
  private void purge(){
  }
  
  public String[] getCachedSessionNames()
  {
  	if (editSessions==null)
  		return new String[]{};
  	
  	// The array is sized before enumeration. The table's own lock is held across sizing and
  	// iteration, so a concurrent put cannot change the number of keys in between.
  	synchronized (editSessions) {
  	String[] names = new String[editSessions.size()];
  	int i=0;
  	for (Enumeration enume=editSessions.keys();enume.hasMoreElements();)
  	{
  		String name = (String)enume.nextElement();
  		names[i++]=name;
  	}
  	
  	return names;
  	}
  }

  /** Set the session definition store */
  public void setEditStore(EditSessionStore editStore){
  	this.editStore = editStore;
  }
  
  /** Get the session definition store that this cache uses to lookup session definitions */
  public EditSessionStore getEditSessionStore(){
  	return editStore;
  }
  
  /** An entry in the Edit Session Cache. */
	static class CacheEntry{
		EditSessionDescriptor sessionDef;
		/**
		 * Milliseconds since the epoch, refreshed by mark(). It is only written by the code here.
		 */
		long lastUsed;
		
		public CacheEntry(EditSessionDescriptor definition){
			sessionDef = definition;
			lastUsed = System.currentTimeMillis();
		}
		
		public void mark(){
			lastUsed = System.currentTimeMillis();
		}
	}
}
