/*
 * Base for the case-insensitive maps that hold one incoming alert message and normalise it for
 * storage. Subclasses override transform() to rename, validate and fill keys, and throw
 * HttpException with a 400 status when a required field is missing or invalid. The limits used by
 * verifyOptionKeyCount(), verifyByteSize() and the subclasses' timestamp checks are static, so
 * every instance reads the same values. They start from built-in defaults, or from
 * AlertMessageConfig for the key count, and can later be replaced at runtime through the handlers
 * built by configChangeHandler. removeSpecifiedKeys is also static and is replaced by subclass
 * constructors.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.ixnodor.common.config.ConfigChange;
import com.ixnodor.common.config.Handler;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Extends CaseInsensitiveMap, so get, containsKey and remove match keys regardless of letter case,
 * e.g. "Fault_Time" and "fault_time" are the same entry.
 */
@Slf4j
public class AlertMessageBaseMap<K, V> extends CaseInsensitiveMap<K, V> {

    /**
     * Keys that put silently drops.
     */
    protected transient List<String> ignoreKeyList;

    /**
     * Static and shared by every instance of every subclass, so the list assigned by whichever
     * subclass constructor ran last applies to all maps created afterwards.
     */
    protected static List<String> removeSpecifiedKeys = new ArrayList<>();

    boolean isDiscarded = false;

    // Configuration keys, relative to CONFIG_PREFIX

    private static final String CONFIG_PREFIX = "alert.message.";

    private static final String OPTION_KEY_COUNT_KEY = "option.key.count";

    private static final String BYTE_SIZE_MAX_KEY = "byte.size.max";

    private static final String COLLECTION_TIME_MIN_KEY = "collection.time.min";

    private static final String COLLECTION_TIME_MAX_KEY = "collection.time.max";

    /**
     * Static initialisers run once when the class loads, so these limits start from their defaults
     * and change only through the config-change handlers.
     */
    protected static int optionKeyCount = initOptionKeyCount();

    protected static long byteSizeMax = initByteSizeMax();

    protected static long collectionTimeMin = initCollectionTimeMin();

    protected static long collectionTimeMax = initCollectionTimeMax();

    private static final String OPTION_KEY_COUNT_ATTRIBUTE_NAME = "OPTION_KEY_COUNT";

    private static final String BYTE_SIZE_MAX_ATTRIBUTE_NAME = "BYTE_SIZE_MAX";

    private static final String COLLECTION_TIME_MIN_ATTRIBUTE_NAME = "COLLECTION_TIME_MIN";

    private static final String COLLECTION_TIME_MAX_ATTRIBUTE_NAME = "COLLECTION_TIME_MAX";

    private static final int OPTION_KEY_COUNT_DEFAULT = 50;

    private static final long BYTE_SIZE_MAX_DEFAULT = 4 * 1024; // 4kb

    private static final long COLLECTION_TIME_MIN_DEFAULT = 946656000000L; // 2000/01/01 00:00:00

    private static final long COLLECTION_TIME_MAX_DEFAULT = 4070880000000L; // 2099/01/01 00:00:00

    private static final byte ZERO = 0;
    private static final byte SECOND_LONG_NINE = 9;
    private static final byte SECOND_LONG_TEN = 10;
    private static final byte TIMESTAMP_LONG_TWELVE = 12;
    private static final byte TIMESTAMP_LONG_THIRTEEN = 13;
    private static final byte NANOSECOND_LONG_FIFTEEN = 15;
    private static final byte NANOSECOND_LONG_SIXTEEN = 16;
    private static final String FILL_THREE_ZERO_IF_SECOND = "000";

    /**
     * Reads AlertMessageConfig.OPTION_KEY_COUNT when this class is first loaded; if the Spring
     * bean has not run its init yet, that field is still 0 and the default is used.
     */
    private static int initOptionKeyCount() {
        try{
            // Keeps the larger of the configured and default counts, so configuration can only
            // raise the limit: 30 gives 50, 80 gives 80.
            return AlertMessageConfig.OPTION_KEY_COUNT > OPTION_KEY_COUNT_DEFAULT?AlertMessageConfig.OPTION_KEY_COUNT : OPTION_KEY_COUNT_DEFAULT;
        }catch(Exception ex) {
            log.error("AlertMessageBaseMap: option key count init error, cause is ", ex);
            return OPTION_KEY_COUNT_DEFAULT;
        }
    }

    private static long initByteSizeMax() {
        return BYTE_SIZE_MAX_DEFAULT;
    }

    private static long initCollectionTimeMin() {
        return COLLECTION_TIME_MIN_DEFAULT;
    }

    private static long initCollectionTimeMax() {
        return COLLECTION_TIME_MAX_DEFAULT;
    }

    /**
     * Returns the current value of a limit as text for the "last value still used" log messages,
     * or a not-found message for an unknown attribute name.
     */
    private static String getConfigLastValueBy(String attributeName) {
        switch (attributeName) {
            case OPTION_KEY_COUNT_ATTRIBUTE_NAME:
                return String.valueOf(optionKeyCount);
            case BYTE_SIZE_MAX_ATTRIBUTE_NAME:
                return String.valueOf(byteSizeMax);
            case COLLECTION_TIME_MIN_ATTRIBUTE_NAME:
                return String.valueOf(collectionTimeMin);
            case COLLECTION_TIME_MAX_ATTRIBUTE_NAME:
                return String.valueOf(collectionTimeMax);
            default:
                return attributeName + " not found.";
        }
    }

    /**
     * Builds a handler that replaces one static limit when its configuration changes. The new
     * value must be non-null, digits only, positive and, for the key count, within int range; any
     * failure logs the reason and keeps the previous value.
     */
    private static Handler<ConfigChange> configChangeHandler(String configKey, String attributeName) {
        return configChange -> {
            log.info(configKey + " is changed. " + attributeName + "'s value will be reset.");
            if (Optional.ofNullable(configChange).isPresent() && Optional.ofNullable(configChange.getNewConfiguration()).isPresent()) {
                String newConfig = configChange.getNewConfiguration().toString();
                // isDigits accepts only the characters 0 to 9, so "-5" and "1.5" are rejected here
                // and the positive check below only catches values such as "0" or "000".
                if(NumberUtils.isDigits(newConfig)){
                    try {
                        // More than 19 digits overflows long and throws NumberFormatException,
                        // which is caught below and leaves the old value in place.
                        Long newValue = Long.valueOf(configChange.getNewConfiguration().toString());
                        if(newValue > 0){
                            log.info(attributeName + " value will be changed from [{}] to [{}].", optionKeyCount, newValue.intValue());
                            if (OPTION_KEY_COUNT_ATTRIBUTE_NAME.equalsIgnoreCase(attributeName)) {
                                // optionKeyCount is an int, so for example 3000000000 is refused
                                // and the old count stays.
                                if(newValue <= Integer.MAX_VALUE){
                                    optionKeyCount = newValue.intValue();
                                }else{
                                    log.error("new value[{}] about [{}] is too large, it's type is Integer. so [{}] last value[{}] still will be used.", newValue, configKey, attributeName, getConfigLastValueBy(attributeName));
                                    return;
                                }
                            } else if (BYTE_SIZE_MAX_ATTRIBUTE_NAME.equalsIgnoreCase(attributeName)) {
                                byteSizeMax = newValue;
                            } else if (COLLECTION_TIME_MIN_ATTRIBUTE_NAME.equalsIgnoreCase(attributeName)) {
                                collectionTimeMin = newValue;
                            } else if (COLLECTION_TIME_MAX_ATTRIBUTE_NAME.equalsIgnoreCase(attributeName)) {
                                collectionTimeMax = newValue;
                            } else {
                                log.error(attributeName + " is not found.");
                                return;
                            }
                            log.info("[{}] value change successfully. new value is [{}].", attributeName, newValue);
                        }else{
                            log.error("new value[{}] about [{}] is must ge zero. so [{}] last value[{}] still will be used.", newValue, newConfig, attributeName, getConfigLastValueBy(attributeName));
                            return;
                        }
                    } catch (Exception ex) {
                        log.error("Long.valueOf({}) is error, so [{}] last value[{}] still will be used, cause is ", newConfig, attributeName, getConfigLastValueBy(attributeName), ex);
                        return;
                    }
                }else{
                    log.error("new value[{}] about [{}] is not a number. so [{}] last value[{}] still will be used.", newConfig, configKey, attributeName, getConfigLastValueBy(attributeName));
                }
            }else {
                log.error("new value about [{}] is empty. so [{}] last value[{}] still will be used.", configKey, attributeName, getConfigLastValueBy(attributeName));
            }
        };
    }

    /**
     * Maximum number of keys an alert message may carry.
     *
     * @return the configured key count limit
     */
    public static int unrequiredColumnMaxInES() {
        // Returns the live static value, so it reflects any runtime configuration change.
        return optionKeyCount;
    }

    @Override
    public V put(K key, V value) {
        // Null keys are rejected outright instead of being stored.
        if (key == null) {
            throw new IllegalArgumentException();
        }
        // List.contains compares the original key exactly, so unlike the map itself this check is
        // case-sensitive. An ignored key is dropped and the given value is returned, not the
        // previous mapping.
        if (ignoreKeyList != null && ignoreKeyList.contains(key)) {
            return value;
        }
        return super.put(key, value);
    }

    /**
     * Default normalisation leaves the message unchanged; subclasses chain their own mapping and
     * validation steps here.
     */
    public AlertMessageBaseMap transform() throws HttpException {
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public boolean isDiscarded() {
        return isDiscarded;
    }

    /**
     * Checks that the message does not hold more keys than allowed.
     *
     * @return false if the key count is exceeded
     */
    public boolean verifyOptionKeyCount() {
        // Counts every key present when called, including keys added by transform(); with the
        // default limit, 51 keys fail.
        if (size() > optionKeyCount) {
            log.error("alert message key count canot be more than " + optionKeyCount);
            return false;
        }
        return true;
    }

    /**
     * Checks that no value is larger than the allowed byte size.
     *
     * @return false if a value is too large
     */
    public boolean verifyByteSize() {
        for (V value : this.values()) {
            // Measures each value's toString() in the platform default charset, so multi-byte
            // characters count more than once; with the default 4096, a 4097-byte value fails.
            if (value != null && value.toString().getBytes().length > byteSizeMax) {
                log.error("alert message key byte size canot be more than " + byteSizeMax);
                return false;
            }
        }
        return true;
    }

    /**
     * Normalises an epoch string to millisecond precision by its length alone: 9 or 10 characters
     * are treated as seconds and get "000" appended ("1700000000" becomes "1700000000000"); 12 or
     * 13 are kept as they are; 15 and 16 are cut to their first 12 and 13 characters
     * ("1700000000000123" becomes "1700000000000"). Any other length, including 11, 14 and null
     * (length 0), throws a 400 error that names timeName and the original value. Digits are not
     * checked here; callers parse the result.
     */
    String toMillisecond(String timestamp, String timeName) {
        String timeTemp = timestamp;
        switch (StringUtils.length(timeTemp)) {
            case SECOND_LONG_NINE:
            case SECOND_LONG_TEN:
                timeTemp += FILL_THREE_ZERO_IF_SECOND;
                break;
            case TIMESTAMP_LONG_TWELVE:
            case TIMESTAMP_LONG_THIRTEEN:
                break;
            case NANOSECOND_LONG_FIFTEEN:
                timeTemp = timeTemp.substring(ZERO, TIMESTAMP_LONG_TWELVE);
                break;
            case NANOSECOND_LONG_SIXTEEN:
                timeTemp = timeTemp.substring(ZERO, TIMESTAMP_LONG_THIRTEEN);
                break;
            default:
                throw HttpUtil.throwException(400, "\u6d88\u606f\u4e2d" + timeName + ":" + timestamp + "\u7684\u503c\u5f02\u5e38");
        }
        return timeTemp;
    }

    /**
     * Removes the keys listed in removeSpecifiedKeys.
     *
     * @return this
     */
    public AlertMessageBaseMap removeSpecifiedKeys() {
        // remove() is case-insensitive, so listed keys go regardless of their letter case.
        if (!removeSpecifiedKeys.isEmpty()) {
            removeSpecifiedKeys.forEach(specifiedKey-> remove(specifiedKey));
        }
        return this;
    }

}
