package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.protocol.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The base class of the entity
 */
public abstract class EntityBase {

    /// The client interface
    protected ApiClient client;

    /// Object Id
    protected String objectId;

    /// Entity Id
    protected String id;

    /// Set to true if you want to cache the result
    private boolean cacheEnabled = false;

    /// Entity cache
    private Map<String, Object> cache = new HashMap<String, Object>();

    /**
     * Constructor with all parameters
     */
    public EntityBase(ApiClient client, String objectId, String id) {
        this.client = client;
        this.objectId = objectId;
        this.id = id;
    }

    public EntityBase() {
        // The no-argument form uses empty ids and the provider's shared client.
        this("", "");
    }

    public EntityBase(String objectId) {
        this(objectId, "");
    }

    public EntityBase(String objectId, String id) {
        this(SessionManager.getApiClient(), objectId, id);
    }

    @Override
    public String toString() {
        return new StringBuffer("EntityBase{").append("mId='").append(id).append('\'').append(", mObjectId='").append(objectId).append('\'').append('}').toString();
    }

    /**
     * Get the object Id
     *
     * @return the object Id
     */
    public String getObjectId() {
        return this.objectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Both objects must be the exact same class, so a subclass with equal ids is not equal to
        // its parent type.
        if (o == null || getClass() != o.getClass()) return false;

        EntityBase oth = (EntityBase) o;
        EqualsBuilder checker = new EqualsBuilder();
        // Only id and objectId take part. hashCode uses the same two fields and must stay in step
        // with this.
        checker.append(id, oth.id);
        checker.append(objectId, oth.objectId);
        return checker.isEquals();
    }

    @Override
    public int hashCode() {
        // Because id and objectId feed the hash, they must not change while the entity sits in a
        // hash-based collection.
        HashCodeBuilder checker = new HashCodeBuilder(17, 37);
        checker.append(id);
        checker.append(objectId);
        return checker.toHashCode();
    }

    /**
     * Get string property
     *
     * @param key the name of the property
     *
     * @return the value of the property
     */
    protected String getStringProperty(String key) {
        String result = null;
        if (this.client == null) {
            return null;
        }

        // Check cache first if needed
        if (cacheEnabled) {
            // The cache is keyed by property name only. A null result is cached too, so later
            // reads return null without asking the client.
            if (this.cache.containsKey(key)) {
                result = (String) this.cache.get(key);
            } else {
                result = this.client.getString(this.objectId, this.id, key);
                this.cache.put(key, result);
            }
        } else {
            result = this.client.getString(this.objectId, this.id, key);
        }

        return result;
    }

    /**
     * Get boolean property
     *
     * @param key the name of the property
     *
     * @return the value of the property
     */
    protected boolean getBooleanProperty(String key) {
        boolean result = false;
        if (this.client == null) {
            return false;
        }

        // Check cache first if needed
        if (cacheEnabled) {
            if (this.cache.containsKey(key)) {
                // Each key must be read through one typed getter while caching is on, because the
                // stored value is cast to that getter's type.
                result = (Boolean) this.cache.get(key);
            } else {
                result = this.client.getBoolean(this.objectId, this.id, key);
                this.cache.put(key, result);
            }
        } else {
            result = this.client.getBoolean(this.objectId, this.id, key);
        }

        return result;
    }

    /**
     * Get float property
     *
     * @param key the name of the property
     *
     * @return the value of the property
     */
    protected float getFloatProperty(String key, float defaultValue) {
        float result = defaultValue;
        if (this.client == null) {
            return defaultValue;
        }

        // Check cache first if needed
        if (cacheEnabled) {
            if (this.cache.containsKey(key)) {
                result = (Float) this.cache.get(key);
            } else {
                String temp = this.client.getString(this.objectId, this.id, key);
                // This early return leaves the key uncached, so the next call asks the client
                // again. Float.valueOf throws NumberFormatException on non-numeric text.
                if (StringUtils.isEmpty(temp)) {
                    return defaultValue;
                }
                result = Float.valueOf(temp);
                this.cache.put(key, result);
            }
        } else {
            String temp = this.client.getString(this.objectId, this.id, key);
            if (StringUtils.isEmpty(temp)) {
                return defaultValue;
            }
            result = Float.valueOf(temp);
        }

        return result;
    }

    protected int getIntProperty(String key) {
        int result = 0;
        if (this.client == null) {
            return 0;
        }

        // Check cache first if needed
        if (cacheEnabled) {
            if (this.cache.containsKey(key)) {
                result = (Integer) this.cache.get(key);
            } else {
                result = this.client.getInt(this.objectId, this.id, key);
                this.cache.put(key, result);
            }
        } else {
            result = this.client.getInt(this.objectId, this.id, key);
        }

        return result;
    }

    /**
     * Get long property
     *
     * @param key the name of the property
     *
     * @return the value of the property
     */
    protected long getLongProperty(String key) {
        long result = 0;
        if (this.client == null) {
            return 0;
        }

        // Check cache first if needed
        if (cacheEnabled) {
            if (this.cache.containsKey(key)) {
                result = (Long) this.cache.get(key);
            } else {
                result = this.client.getLong(this.objectId, this.id, key);
                this.cache.put(key, result);
            }
        } else {
            result = this.client.getLong(this.objectId, this.id, key);
        }

        return result;
    }

    /**
     * Get string list property
     *
     * @param key the name of the property
     *
     * @return the value of the property
     */
    protected ArrayList<String> getStringListProperty(String key) {
        ArrayList<String> result = null;
        if (this.client == null) {
            return null;
        }

        // Check cache first if needed
        if (cacheEnabled) {
            if (this.cache.containsKey(key)) {
                result = (ArrayList<String>) this.cache.get(key);
            } else {
                result = this.client.getStringList(this.objectId, this.id, key);
                this.cache.put(key, result);
            }
        } else {
            result = this.client.getStringList(this.objectId, this.id, key);
        }

        return result;
    }

    /**
     * Actively get the property from server
     *
     * @param propName the name of the property to fetch
     * @param callback will be update when response arrived
     */
    protected void fetchProperty(String propName, String requestId, ApiClient.ResponseCallback callback) {
        // Without a client nothing is sent and the callback is never invoked.
        if (this.client == null) {
            return;
        }

        Request request = new Request("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(objectId);
        request.setId(id);
        request.addParameter("properties", Arrays.asList(propName));
        // A response is requested only when there is a callback to receive it.
        if (callback != null) {
            request.setWaitResponse(true);
        }
        client.sendRequest(request, callback);
    }

    /**
     * Enable/Disable the cache
     *
     * @param enabled set to true to enable the cache function
     */
    public void setCacheEnabled(boolean enabled) {
        // The cache is cleared whether caching is being turned on or off, so values cached earlier
        // are never served after a toggle.
        this.cacheEnabled = enabled;

        // Clear cache
        this.cache.clear();
    }

    /**
     * Set Id
     */
    public void setId(String id){
        this.id = id;
    }

    /**
     * Set object Id
     */
    public void setObjectId(String objectId){
        this.objectId = objectId;
    }

    /**
     * Get id
     */
    public String getId() {
        return id;
    }

    /**
     * The interface to listen the property change
     */
    public interface EntityListener {

        void onStringChanged(String key, String oldVal);

        void onLongChanged(String key, long oldVal, long newVal);

        void onIntChanged(String key, int oldVal, String newVal);

    }
}
