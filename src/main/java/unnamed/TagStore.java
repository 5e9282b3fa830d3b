package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import trireme.Trireme;

/**
 * A persistent store of tags (bookmarks), kept in a RecordStore.
 * 
 *<p> A Tag Store is a RecordStore managing an indexed collection of tag data and
 * methods for operating on the collection as generic library, or through a windowed viewport.
 * The index occurs in memory, is not persisted, and is newest-first ordered (position 0 is the most 
 * recent tag created). The tag-id stored in the index is actually the RecordStore-assigned 
 * recordId. Cover art is kept in a separate RecordStore, named after this one with a "ca" suffix.</p>
 * 
 * <p>Tags can be loaded as a library (loadLibrary / getTag) or one at a time (loadSingleTag);
 * a window start and size are kept for the UI.
 *</p> 
 */
public final class TagStore {

	private Vector tags;    // loaded tags
	private String storeName;
	
	private int nextRecordId;
	private long lastModified;
	private Trireme host;
	
	/** Set to true if a record store ran out of space during the last load or save operation */
	public boolean storeFull;
	
	/** Number of entries in the in-memory index */
	public int tagCount;
	
	/** The memory index - NEWEST entries first */
	private Vector index;
	
	public int windowStart;
	public int windowSize;
	
	public TagStore(Trireme host, String name){
		this.host = host;
		storeName = name;
		
		tags = new Vector(10);
		index = new Vector(25);
		storeFull = false;
		// This runs before loadIndex, so a missing store still leaves sane defaults.
		resetState(); /// sets NextRecordId, WindowStart, WindowSize and LastModified
		// If any record fails to decode, or the store cannot be read, both stores are wiped so the
		// app starts empty. A store that does not exist counts as success.
		if(!loadIndex()){
			deleteStore();
		}
	}
	
	private void resetState(){
		nextRecordId = 1;
		setWindow(0, 0);
		lastModified = Calendar.getInstance().getTime().getTime();
	}
	
	/** 
	 * Returns true IFF this store's last modification is considered expired, and therefore 
	 * out-of-sync with the online reality.
	 */
	public final boolean isStale(){
		// Staleness is judged only from lastModified, which is set on reset, on each save, and
		// whenever a store is opened through updateStoreInfo.
		return DateFormatter.isExpired(lastModified, 7);
	}

	private boolean loadIndex(){
		index.removeAllElements();
		tagCount = 0;
		boolean result = false;
		storeFull = false;
		RecordStore rms = null;
		try{
			// The store is not created when missing. That case is handled by
			// RecordStoreNotFoundException below.
			rms = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration renum;
			if(( renum = rms.enumerateRecords(null, null, false) ) != null){
				try{
					while(renum.hasNextElement()){
						if(!loadAndAddToIndex( renum.nextRecord())){						
							// The finally blocks still run on this return, so the enumeration is
							// destroyed and the store is closed. The constructor then sees false
							// and deletes the stores.
							return false; /// inner error handling (log and trace) are done in loadAndAddToIndex
						}
					}
				}finally{

					try{
						renum.destroy();
					}catch(Throwable t){ }
				}
			}
			result = true;
		}catch(RecordStoreNotFoundException nfe){
			// No store yet means an empty index, not an error.
			result = true;
		}catch(RecordStoreFullException e){
			// result stays false here, so a full store during startup also leads to deleteStore.
			storeFull = true;
			((App) host).log(this, "loadIndex: record store is full");
		}catch(RecordStoreException e){
			result = false;
			((App) host).log(this, "loadIndex: record store error: " + e);
			e.printStackTrace();
		}catch(Exception e){
			result = false;
			((App) host).log(this, "loadIndex: general error: " + e);
			e.printStackTrace();
		}finally{
			closeStore(rms);
		}
		MemoryManager.collect();
		return result;
	}
	
	private boolean loadAndAddToIndex(byte[] rawData){
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try{
			bais = new ByteArrayInputStream(rawData);
			dis = new DataInputStream(bais);
			// A partial decode is enough, since only the id and timestamp are needed for the
			// index.
			Bookmark b = new Bookmark(dis, false);
			insertSorted(b);
			
		}catch(EOFException e){
			((App) host).log(this, "loadAndAddToIndex: corruption");
			e.printStackTrace();
			return false;
		}catch(Exception e){
			((App) host).log(this, "loadAndAddToIndex: failed decoding " + e);
			e.printStackTrace();
			return false;
		}finally{
			if(dis != null){
				try{ dis.close(); }catch(Throwable t){}
			}
			if(bais != null){
				try{ bais.close(); }catch(Throwable t){}
			}
		}
		return true;
	}

	/** 
	 * A wrapper for holding only the information needed for indexing in memory.
	 *
	 **/
	private static final class IndexEntry{
		public int id;
		
		/** 'epoch' millis */
		private long timestamp;
		
		IndexEntry(Bookmark b){
			id = b.id;
			timestamp = b.timestamp.getTime();
		}
		
		public final boolean isNewerThan(IndexEntry e){
			if(timestamp > e.timestamp){
				return true ;
			}
			return false;
		}
		
	}
	

	/** Inserts in order newest-first */
	private void insertSorted(Bookmark b){
		IndexEntry newValue = new IndexEntry(b);
		boolean inserted = false;

		int limit = index.size();
		
		for(int i = 0; i < limit; i++){
			IndexEntry old = (IndexEntry)index.elementAt(i);
			// The comparison is strict, so an entry goes after existing entries with the same
			// timestamp. For example, inserting t=3 into [5, 3] gives [5, 3, new 3].
			if(newValue.isNewerThan(old)){
				index.insertElementAt(newValue, i);
				inserted = true;
				break;
			}
		}
		if(!inserted){
			index.addElement(newValue);
		}
		
		// tagCount always mirrors index.size() after a change.
		tagCount = index.size();
	}
	
	/** @return -1 if not found or the index if found */
	private int indexOf(Bookmark tag){
		int found = -1;
		int limit = index.size();
		for(int i = 0; i < limit; ++i){
			IndexEntry s = (IndexEntry)index.elementAt(i);
			if(s.id == tag.id){
				found = i;
				break;
			}
		}
		return found;
	}
	
	/** Removes the ID matching tag. If tag is not found, and is invoked for a tag NOT present on the memory index, the request fails silently */
	private void removeFromIndex(Bookmark tag){
		int index = indexOf(tag);
		if(index != -1){
			this.index.removeElementAt(index);
		}
		tagCount = this.index.size();
	}
	
	/** Returns the argument as null. Never throws */
	private static RecordStore closeStore(RecordStore rms){
		if(rms != null){
			try{rms.closeRecordStore();
			}catch(Throwable t){ }
			// This only clears the local parameter. Callers null their own reference by assigning
			// the return value.
			rms = null;
		}
		return rms;
	}
	
	/** 
	 * Loads a library of (latest-first sorted) tag/bookmark FULL data objects, starting at a particular offset 
	 * 
	 * @return true if the library was loaded, without errors. Returning false means that at least one tag failed loading.
	 * */
	public final boolean loadLibrary(int startOffset, int endOffset){
		tags.removeAllElements();
		boolean result = false;
		RecordStore rms = null;
		storeFull = false;
		try{
			rms = RecordStore.openRecordStore(storeName, true); /// creates if not existent
			
			// This refreshes nextRecordId and lastModified from the store being read.
			updateStoreInfo(rms);
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			byte[] data = null;
			IndexEntry ie = null;
			
			// endOffset (a count) is clamped to the tags indexed from startOffset on.
			if(startOffset + endOffset > index.size()){
				endOffset = index.size() - startOffset;
			}
			
			for(int i = 0; i < endOffset; ++i){
				ie = (IndexEntry)index.elementAt(i+startOffset);
				data = rms.getRecord(ie.id);
				bais = new ByteArrayInputStream(data);
				try{
					dis = new DataInputStream(bais);
					try{
						// A full decode is done here because library tags are shown to the user.
						Bookmark b = new Bookmark(dis, true);
						tags.addElement(b);
					}finally{
						try{ dis.close(); }catch(Throwable t){}
					}
				}catch(Exception e){
					result = false;
					((App) host).log(this, "failed reading library tag");
					e.printStackTrace();
					return result;
				}finally{
					try{ bais.close(); }catch(Throwable t){}
				}

			}
			result = true; // finish
		}catch(RecordStoreFullException e){
			storeFull = true;
			((App) host).log(this, "loadLibrary: record store is full");
		}catch(RecordStoreException e){
			((App) host).log(this, "loadLibrary: record store error: " + e);
			e.printStackTrace();
		}catch(Exception e){
			((App) host).log(this, "loadLibrary: general error: " + e);
			e.printStackTrace();
		}finally{
			closeStore(rms);
		}
		MemoryManager.collect();
		return result;
	}
	
	/** Never throws */
	private void updateStoreInfo(RecordStore rms){
		try{
			// On error, the previous nextRecordId and lastModified are kept.
			nextRecordId = rms.getNextRecordID();
			// The store's own timestamp replaces the in-memory one. isStale reads this value.
			lastModified = rms.getLastModified();
		}catch(Throwable t){}
	}
	
	/** 
	 * Deletes all the records from the store: deletes the store itself, and the cover art store.
	 * The in-memory state is cleared regardless of the return result.
	 * @return true IFF the main store was deleted, or did not exist
	 * */
	public final boolean deleteStore(){
		// The cover art store is deleted first, and its errors are ignored. Its records are only
		// reachable through tag flags, so they are useless without the main store.
		try{ RecordStore.deleteRecordStore(storeName + "ca"); }catch(Exception e){ } /// discard errors as the coverart store might not exist
		boolean result = false;
		try{
			RecordStore.deleteRecordStore(storeName);
			result = true;
		}catch(RecordStoreNotFoundException e){
			result = true;
		}catch(Exception e){}
		
		tags.removeAllElements();
		MemoryManager.collect();
		resetState();

		// Once the main store is gone, loadIndex hits RecordStoreNotFoundException and leaves an
		// empty index with tagCount 0. If deletion failed, the records that survived are indexed
		// again.
		loadIndex() ; // FULLY rebuild the index
		MemoryManager.collect();
		if(result){
			resetState();
		}
		
		return result;
	}

	/** 
	 * Deletes the oldest tag (the last one in the index), and its cover art, if any.
	 * The tag data to be deleted comes from the in-memory index only. 
	 * */
	private boolean deleteOldestTag(){
		int indexSize = index.size();
		if(indexSize == 0){
			return false;
		}
		boolean result = false;
		// The index is newest-first, so the last entry is the oldest.
		IndexEntry e = (IndexEntry)index.elementAt(indexSize - 1);
		int id = e.id;
		RecordStore rms = null;
		Bookmark toDelete = null;
		try{
			rms = RecordStore.openRecordStore(storeName, false);
			toDelete = null;
			// A non-positive id deletes nothing and returns false, which makes saveTag wipe the
			// stores.
			if(id > 0){
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				byte[] data = null;
				int coverArtIndex = 0;
				try{
					data = rms.getRecord(id);
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
					toDelete = new Bookmark(dis, false); /// not interested in the full state - just the coverart sid
					// flags holds the cover art record id. It is read now because the tag record
					// is deleted next.
					coverArtIndex = toDelete.flags;
				}finally{
					if(dis != null){
						try{ dis.close(); }catch(Throwable t){}
					}
					if(bais != null){
						try{ bais.close(); }catch(Throwable t){}
					}
				}
				rms.deleteRecord(id);
				// The main store is closed before deleteCoverArt opens the cover art store.
				rms = closeStore(rms);
				result = true;
				removeFromIndex(toDelete);
				deleteCoverArt(coverArtIndex);
			}
			
		}catch(Exception e1){
			((App) host).log(this, "deleteOldestTag: ignoring!", e1);
		}finally{
			closeStore(rms);
			rms = null;
		}
		return result;
	}

	/** 
	 * Returns the number of tags loaded by the last loadLibrary().
	 */
	public final int getCount(){
		return tags.size();
	}
	
	/** 
	 * Indexing is zero-based, over the tags loaded by the last loadLibrary().
	 * @return a reference to the tag content at a particular index, if it exists. 
	 * Returns null and logs an error if the index is out of range. 
	 * */
	public final Bookmark getTag(int index){
		if(index < 0){
			((App) host).log(this, "getTag: too low with " + String.valueOf(index));
			return null;
		}
		if(index >= tags.size()){
			((App) host).log(this, "getTag: too high with " + String.valueOf(index) + ", max " + String.valueOf(tags.size() - 1));
			return null;
		}
		return (Bookmark)tags.elementAt(index);
	}
	
	
	/** 
	 * Does al the logic necessary for trying to save the bookmark. Based on the parameter,
	 * it will try deleting old tags and remove all the store if necessary, to make room for 
	 * a new tag. 
	 * @return true if the tag has been saved OK. In case of any errors, it returns false.
	 */
	public final boolean saveTag(Bookmark b, boolean doDeleteOldTags){
		boolean result = false;
		if(saveNewTag (b)){
			result = true;
		}
		if(doDeleteOldTags){
			// Each failed save deletes the oldest tag and tries again, until the save works or the
			// index is empty. If no oldest tag can be deleted, both stores are wiped and false is
			// returned. The loop never runs when tagCount is already 0.
			while ((tagCount > 0) && !result) {
				if (saveNewTag(b)) {
					result = true;
					break;
				} else {
					if(!deleteOldestTag()){
						deleteStore();
						break;
					}
				}
			}// end while
		}
		if(result){
			// The index has changed, so the window starts over at position 0.
			setWindow(0, 0); /// reset the window
		}
		return result;
	}
	
	/** 
	 * Tries to persist a tag without removing old ones.
	 * The tag's ID is set to -1 if there's an error (record store is full, or something else) 
	 * @return true when succesfully saved, false otherwise. 
	 **/
	private boolean saveNewTag(Bookmark tag){
		boolean result = false;
		RecordStore rms = null;
		storeFull = false;
		ByteArrayOutputStream data = null;
		DataOutputStream dos = null;
		try{
			rms = RecordStore.openRecordStore(storeName, true);
			updateStoreInfo(rms);
			
			// The id is taken from getNextRecordID before addRecord runs. It matches the id that
			// addRecord assigns only if nothing else adds a record to this store between the two
			// calls. saveCoverArt later relies on this id to rewrite the same record.
			tag.id = nextRecordId;

			CatalogList content = tag.content;			
			byte[] coverArt = null;
			// Only a "base64" encoding counts as cover art. If decoding fails, the tag is still
			// saved, without art.
			boolean hasCoverArt = content.getEncoding().equalsIgnoreCase("base64");
			
			if(hasCoverArt){
				try{
					coverArt = Base64.decode(content.data.getBytes());
				}catch(Throwable t){ 
					hasCoverArt = false;
				}
				// The cache is cleared whether or not decoding succeeded.
				content.clearCache(); /// do this to free some memory when saving a tag
			}
			
			try{
				data = new ByteArrayOutputStream();
				dos = new DataOutputStream(data);
				tag.write(dos);
			}finally{
				try{ dos.close(); }catch(Throwable t){}
				try{ data.close(); }catch(Throwable t){}
			}			
		
			byte[] bufferBytes = data.toByteArray(); /// no need for a finally{} for this one, as no exceptions from using a BAOS
			rms.addRecord( bufferBytes, 0, bufferBytes.length); /// ID/insertion order is relevant for UI purposes!
			result = true;
			lastModified = Calendar.getInstance().getTime().getTime();
			// The index is updated only after addRecord succeeds, so every index entry refers to a
			// stored record.
			insertSorted(tag); // keeps the in-memory index in sync
			updateStoreInfo(rms);
			rms = closeStore(rms);
			// The main store is closed before this call because saveCoverArt opens it again to
			// rewrite the tag.
			if(hasCoverArt){
				saveCoverArt(tag, coverArt);
			}
		}catch(RecordStoreFullException e){
			// -1 marks a tag that was not persisted.
			tag.id = -1;
			storeFull = true;
			((App) host).log(this,"saveNewTag: record store is full");
		}catch(Exception e){
			tag.id = -1;
			((App) host).log(this,"saveNewTag: general error " + e);
			e.printStackTrace();
		}finally{
			closeStore(rms);
		}
	
		return result;
	}

	/** 
	 * This does not remove things from the 'tags' Vector, just from the store and the index, based on the bookmark ID. 
	 * @return true  if the tag was deleted, or false if it's not possible.
	 */
	public final boolean deleteTag(Bookmark b){
		if(b == null){
			((App) host).log(this,"deleteTag: no tag supplied");
			return false;
		}
		boolean result = false;
		RecordStore rms = null;
		try{
			rms = RecordStore.openRecordStore(storeName, false);
			// b.id must be the record id assigned at save. A tag left at -1 by a failed save makes
			// deleteRecord throw, which is logged, and false is returned.
			rms.deleteRecord(b.id);
			result = true;
			updateStoreInfo(rms);
			int numRecords = rms.getNumRecords();
			rms = closeStore(rms);
			// Deleting the last record drops both stores and rebuilds the index, instead of
			// removing a single entry.
			if(numRecords == 0){
				deleteStore();
			}else{
				deleteCoverArt(b.flags);
				removeFromIndex(b); /// remove from index only AFTER closing the RMS
			}
		}catch(RecordStoreException e){
			((App) host).log(this ,"deleteTag: record store error " + e);
			e.printStackTrace();
		}catch(Exception e){
			((App) host).log(this , "deleteTag: general error " + e);
			e.printStackTrace();
		}finally{
			closeStore(rms);
			rms = null;
		}
		return result;
	}

	/**
	 *  
	 * @return the cover art of a tag, or null if the tag has no cover art of any kind.
	 *  Returns null if there are errors decoding or reading the data back.
	 * */
	public final byte[] loadCoverArt(Bookmark b){
		int coverArtstoreSID = b.flags; /// the RECORD ID for the cover art
		// A value below 1 means no cover art, and no store is opened.
		if(coverArtstoreSID < 1){
			return null;
		}
		RecordStore rms = null;
		byte[] result = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try{
			rms =  RecordStore.openRecordStore(storeName + "ca", false);
			byte[] data = rms.getRecord(coverArtstoreSID);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);
			// The record layout is a 4-byte big-endian length followed by the image bytes. A
			// 1000-byte image takes a 1004-byte record.
			int artLen = dis.readInt();
			result = new byte[artLen];
			dis.readFully(result);
			
		}catch(InvalidRecordIDException ire){			
		}catch(RecordStoreNotFoundException re){		
		}catch(RecordStoreException re){
			((App) host).log(this, "loadCoverArt: record store error " + re);
			re.printStackTrace();
		}catch(Exception e){
			((App) host).log(this, "loadCoverArt: general error " + e);
			e.printStackTrace();
		}finally{
			if(dis != null){
				try{ dis.close(); }catch(Throwable t){}
			}
			if(bais != null){
				try{ bais.close(); }catch(Throwable t){}
			}
			closeStore(rms);
		}
		return result;
	}
		
	/** Cover art store - the records contain binary (decoded base64) data.*/
	public final void saveCoverArt(Bookmark b, byte[] coverArt){
		RecordStore rms = null;
		ByteArrayOutputStream data = null;
		DataOutputStream dos = null;
		
		try{
			rms = RecordStore.openRecordStore(storeName + "ca", true);
			data = new ByteArrayOutputStream();
			dos = new DataOutputStream(data);
			int artLen = coverArt.length;
			dos.writeInt(artLen);
			dos.write(coverArt);
			byte[] bufferBytes = data.toByteArray();
			int recordId = rms.addRecord(bufferBytes, 0, bufferBytes.length);			
			// The tag is linked to its art before the tag record is rewritten.
			b.flags = recordId; /// links the tag to its cover art record
			/// re-save the tag with the cover art record id
			RecordStore tagRms = null;
			try{							
				tagRms = RecordStore.openRecordStore(storeName, false);					
				ByteArrayOutputStream data2 = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(data2);
				b.write(dos2);
				byte[] bufferBytes2 = data2.toByteArray();
				// This overwrites the record saveNewTag just added, so a tag with cover art is
				// written twice: first with its old flags, then with the cover art record id.
				tagRms.setRecord(b.id, bufferBytes2, 0, bufferBytes2.length);

			}catch(InvalidRecordIDException ire){
				((App) host).log(this, "saveCoverArt: weird: invalid tag record id " + b.id);
				try{	rms.deleteRecord(recordId); /// destroy the CA - no tag to bind it to
				}catch (Throwable t) {
					((App) host).log(this, "saveCoverArt: weirder: failed deleting CA for dodgy tag update");
					t.printStackTrace();
				}
			}catch(RecordStoreFullException rfe){
				storeFull = true;
				((App) host).log(this, "saveCoverArt: record store is full");
			}catch(RecordStoreException e){
				((App) host).log(this, "saveCoverArt: record store error: " + e);
				e.printStackTrace();
			}catch(Exception e){
				((App) host).log(this, "saveCoverArt: general error: " + e);
				e.printStackTrace();
			}finally{
				closeStore(tagRms);
			}
		}catch(RecordStoreFullException e){
			((App) host).log(this, "saveCoverArt: CA record store is full");
			storeFull = true;
		}catch(RecordStoreException e){
			((App) host).log(this, "saveCoverArt: CA record store error " + e);
			e.printStackTrace();
		}catch(Exception e){
			((App) host).log(this, "saveCoverArt: CA general error " + e);
			e.printStackTrace();
		}finally{
			if(dos != null){
				try{ dos.close(); }catch(Throwable t){}
			}
			if(data != null){
				try{ data.close(); }catch(Throwable t){}
			}
			closeStore(rms);
		}
	}
	
	/** 
	 * Attempts deleting some coverart from the associated CA rms, and returns true if the CA
	 * was deleted. Returns false when the recordId is invalid or on errors. 
	 * A recordId below 1 means the tag has no coverArt.
	 */
	private boolean deleteCoverArt(int recordId){
		if(recordId < 1){
			// Having no art counts as success, so callers do not need to check for it first.
			return true; // no coverart associated to begin with
		}
		RecordStore rms = null;
		boolean result = false;

		try{
			rms = RecordStore.openRecordStore(storeName + "ca", false);
			rms.deleteRecord(recordId);
			result = true;
		}catch(InvalidRecordIDException e){
		}catch(RecordStoreException e){
			((App) host).log(this,"deleteCoverArt: record store error " + e);
			e.printStackTrace();
		}catch(Exception e){
			((App) host).log(this, "deleteCoverArt: general error " + e);
			e.printStackTrace();
		}finally{
			closeStore(rms);
		}
		return result;
	}
	
	/** 
	 * Loads a single tag from the indexed collection. This is not meant for viewport/windowed operation,
	 * but just as a generic sequential collection of streamable, separately addressable entities.
	 */
	public final Bookmark loadSingleTag(int id){
		// id is a position in the newest-first index (0 is the newest), not a record id.
		if(id < 0){
			return null;
		}
		if(id >= index.size()){
			return null;
		}
		IndexEntry ie = (IndexEntry)index.elementAt(id);
		RecordStore rms = null;
		try{
			rms = RecordStore.openRecordStore(storeName, false);
			Bookmark tag = null;
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			byte[] data = null;
			
			// ie.id is the RecordStore record id.
			data = rms.getRecord(ie.id);
			bais = new ByteArrayInputStream(data);

			try{
				dis = new DataInputStream(bais);
				try{
					tag = new Bookmark(dis, true);
				}finally{
					try{ dis.close(); }catch(Throwable t){}
				}
			}catch(Exception e){
				((App) host).log(this, "loadSingleTag: failed reading tag, record " + ie.id);
				e.printStackTrace();
				return null;
			}finally{
				try{ bais.close(); }catch(Throwable t){}
			}
			
			return tag;
		}catch(RecordStoreException e){
			((App) host).log(this, "loadSingleTag: record store error: " + e);
			e.printStackTrace();
		}catch(Exception e){
			((App) host).log(this, "loadSingleTag: general error: " + e);
			e.printStackTrace();
		}finally{
			closeStore(rms);
		}
		return null;
	}
	
	
	public final void setWindow(int from, int size){
		windowStart = from;
		windowSize = size;
	}
	
}
