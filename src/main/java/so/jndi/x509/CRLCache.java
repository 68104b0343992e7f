package so.jndi.x509;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache for X509CRL fetched via http uri.
 * 
 */
final class CRLCache {
   private static final CRLCache instance = new CRLCache();

   /**
    * The interval in ms that we will check for CRL revocation. 30 seconds.
    */
   private static final int CHECK_INTERVAL = 30000;
   
   private final int    maxSize   = 100;
   private final Map    cacheMap  = new LinkedHashMap(
      134, // about the right size
      0.75f,
      true // accessOrdered
   );
   private final ReferenceQueue queue = new ReferenceQueue();
   private final CertificateFactory factory;
   
   private CRLCache() {
      try {
         factory = CertificateFactory.getInstance("X.509");
      } catch (CertificateException ex) {
         throw new RuntimeException();
      }
   }
   
   static CRLCache getInstance() {
      return instance;
   }
   
   /**
    * Get all the expired entries from the queue and remove them from the cache.
    * Must call with lock held and immediately before get() or put().
    */
   private void expungeExpiredEntries() {
      for (Entry entry = (Entry)queue.poll(); entry != null; entry = (Entry)queue.poll()) {
         // check if entry is still in the cache
         URI key = entry.getKey();
         if (key != null) {
            Entry current = (Entry)cacheMap.remove(key);
            if ((current != null) && (current != entry)) {
               // oops, entry in map is not the expired entry
               cacheMap.put(key, current);
            }
         }
      }
   }
   
  /**
   * Gets the X509CRL. This
   * is referenced via a SoftReference, so it may have been garbage collected.
   * This will check if there is a cached X509CRL, and return it if so.
   * Otherwise, it will try to download one if necessary.
   * 
   * @param uri
   * @return the associated X509CRL or null if it isn't in the cache
   * and can't be downloaded.
   */
   X509CRL get(URI uri) {
      CRLEntry value = null;

      synchronized (this) {
         expungeExpiredEntries();
         Entry entry = (Entry)cacheMap.get(uri);
         if (entry != null && entry.isValid()) {
            value = entry.getValue();
         }
         if (value == null) {
            value = new CRLEntry();
            // we've already done a cache lookup so avoid doing it again
            put(uri, value);
         } 
      }

      return value.getCRL(factory, uri);
   }
   
   /**
    * Add an entry to the cache, evicting the least recently used entry
    * if the cache grows too large.
    */
   private void put(URI key, CRLEntry value) {
      expungeExpiredEntries();
      Entry newEntry = new Entry(key, value, queue);
      Entry oldEntry = (Entry)cacheMap.put(key, newEntry);
      if (oldEntry != null) {
         // remove any previous entry
         oldEntry.invalidate();
         return;
      }
      if (cacheMap.size() > maxSize) {
         expungeExpiredEntries();
          if (cacheMap.size() > maxSize) { // still too many entries?
             Iterator it = cacheMap.values().iterator(); // least recently used
             Entry toRemove = (Entry)it.next();
             it.remove();
             toRemove.invalidate();
          }
      }
   }
   
  /**
   * A softly referenced cache entry to be put in the Map.
   */
   private static class Entry extends SoftReference {
      private URI key;
      public Entry(URI key, CRLEntry value, ReferenceQueue queue) {
         super(value, queue);
         this.key = key;
      }
      public URI getKey() {
         return key;
      }
      public CRLEntry getValue() {
         return (CRLEntry)get();
      }
      public boolean isValid() {
         boolean valid = (get() != null);
         if (valid == false){
            invalidate();
         }
         return valid;
      }
      public void invalidate() {
         clear();
         key = null;
      }
   }

  /**
   * Cache entry for a given X509CRL. The CRL is downloaded on demand
   * and rechecked at most once per check interval.
   */
   private static class CRLEntry {
      private X509CRL crl;

      /** The last time this CRL was checked. */
      private long lastChecked;

      /** The last time this CRL was modified. */
      private long lastModified;

      /** Whether this is the first time checking the cache. */
      private boolean firstTime = true;

      CRLEntry() {
         // no-op
      }

      private boolean isSameVersion(URLConnection connection, long oldLastModified)
         throws IOException {
         boolean rval;
         if (oldLastModified == this.lastModified) {
            // last-modified matched, so this is the same X509CRL
            rval = true;
         } else if (connection instanceof HttpURLConnection) {
            // otherwise rely on the server's "not modified" response
            HttpURLConnection httpCon = (HttpURLConnection)connection;
            rval = httpCon.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
         } else {
            rval = false;
         }
         return rval;
      }
      
      synchronized X509CRL getCRL(CertificateFactory factory, URI uri) {
         if (X509ObjFactory.DEBUG)
            X509ObjFactory.debug("try to get CRL for " + uri);

         long time = System.currentTimeMillis();
         if (this.firstTime || time - this.lastChecked >= CHECK_INTERVAL) {
            this.firstTime = false;
            // Save time we checked this CRL.
            this.lastChecked = time;
            
            InputStream in = null;
            try {
               URL url = uri.toURL();
               URLConnection connection = url.openConnection();
               if (this.lastModified != 0) {
                  connection.setIfModifiedSince(this.lastModified);
               }
               
               in = connection.getInputStream();
               long oldLastModified = this.lastModified;
               this.lastModified = connection.getLastModified();
               if ((oldLastModified != 0) && isSameVersion(connection, oldLastModified)) {
                  if (X509ObjFactory.DEBUG) {
                     X509ObjFactory.debug("Not modified, using cached copy");
                  }
               } else {
                  if (X509ObjFactory.DEBUG) {
                     X509ObjFactory.debug("Downloading new CRL...");
                  }
                  this.crl = (X509CRL)factory.generateCRL(in); 
               }
               return this.crl;
            } catch (IOException ioe) {
               if (X509ObjFactory.DEBUG) {
                  X509ObjFactory.debug("Exception fetching CRLDP:");
                  ioe.printStackTrace();
               }
            } catch (CRLException ioe) {
               if (X509ObjFactory.DEBUG) {
                  X509ObjFactory.debug("Exception fetching CRLDP:");
                  ioe.printStackTrace();
               }
            } finally {
               if (in != null) {
                  try { 
                     in.close();
                  } catch (IOException ioe) {
                     // ignore
                  }
               }
            }
            lastModified = 0;
            this.crl  = null;
            return null;
         }
         if (X509ObjFactory.DEBUG) {
            X509ObjFactory.debug("Returning CRL from cache");
         }
         return crl;
      }
   }
}
