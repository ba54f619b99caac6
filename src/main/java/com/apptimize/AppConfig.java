/*
 * Holds a configuration of four optional interval values, four key lists, a string variable map
 * and a list of experiment ids, and converts it to and from JSON. fromJson reads each field under
 * a key taken from stringTable and hands the values to the constructor, which copies each
 * collection into an unmodifiable one and derives configHash from the four key lists. toJson
 * writes the non-null fields back out, isDefault compares configHash with DEFAULT's, and
 * getEnabledTypes turns experiment ids into EventType groups through keyToTypes. The default
 * strings, map keys and table entries are built at class load by decodeString over xorChars.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig implements Serializable {
  private static final String logTag = AppConfig.class.getSimpleName();

  /**
   * These defaults must stay above DEFAULT and EMPTY, because static fields initialize in textual
   * order; moved below them, they would still be null when the constructor runs.
   */
  static final List<String> defaultEnabledKeys = Collections.unmodifiableList(Collections.singletonList(decodeString(xorChars(""))));
  static final List<String> defaultDisabledKeys = Collections.unmodifiableList(Collections.singletonList(decodeString(xorChars(""))));
  static final List<String> defaultSampleKeys = Collections.unmodifiableList(Collections.singletonList(decodeString(xorChars(""))));
  static final List<String> defaultForcedKeys = Collections.unmodifiableList(Collections.singletonList(decodeString(xorChars(""))));
  static final Map<String, String> defaultVariables = Collections.unmodifiableMap(Collections.singletonMap(decodeString(xorChars("")), decodeString(xorChars(""))));

  /**
   * The interval products are 600000, 86400000, 120000 and 7200000 (minutes or hours times 60 and
   * 1000). The empty experimentIds list makes getEnabledTypes return only CUSTOM, unlike a null
   * list.
   */
  public static final AppConfig DEFAULT = new AppConfig(10*60*1000L, 24*3600*1000L, 2*60*1000L, 2*3600*1000L,
      defaultEnabledKeys, defaultDisabledKeys, defaultSampleKeys, defaultForcedKeys, defaultVariables, new ArrayList<String>());

  /**
   * Every interval and experimentIds is null here, so toJson omits them and getEnabledTypes
   * enables every mapped type; its key lists equal DEFAULT's, so isDefault is true for it.
   */
  public static final AppConfig EMPTY = new AppConfig(null, null, null, null, defaultEnabledKeys, defaultDisabledKeys, defaultSampleKeys, defaultForcedKeys, defaultVariables, null);

  /**
   * Null when fromJson found the value missing or zero.
   */
  final Long sessionTimeout;
  final Long pollInterval;
  final Long retryInterval;
  final Long maxAge;

  final List<String> enabledKeys;
  final List<String> disabledKeys;
  final List<String> sampleKeys;
  final List<String> forcedKeys;
  final Map<String, String> variables;
  final List<String> experimentIds;

  /**
   * Depends only on the four key lists; intervals, variables and experimentIds never change it.
   */
  private final String configHash;


  /**
   * Runs while DEFAULT and EMPTY are built, before stringTable is filled, so it must not read
   * stringTable. Null collections stay null rather than becoming empty.
   */
  AppConfig(
      Long sessionTimeout,
      Long pollInterval,
      Long retryInterval,
      Long maxAge,
      List<String> enabledKeys,
      List<String> disabledKeys,
      List<String> sampleKeys,
      List<String> forcedKeys,
      Map<String, String> variables,
      List<String> experimentIds) {
    this.sessionTimeout = sessionTimeout;
    this.pollInterval = pollInterval;
    this.retryInterval = retryInterval;
    this.maxAge = maxAge;
    this.enabledKeys = copyList(enabledKeys);
    this.disabledKeys = copyList(disabledKeys);
    this.sampleKeys = copyList(sampleKeys);
    this.forcedKeys = copyList(forcedKeys);
    this.variables = copyMap(variables);
    // Digests the arguments rather than the copies; at this point both hold the same elements.
    this.configHash = StreamUtils.digestSets(enabledKeys, disabledKeys, sampleKeys, forcedKeys);
    this.experimentIds = copyList(experimentIds);
  }

  /**
   * Later changes to the caller's list do not show through, and the returned list rejects
   * mutation.
   */
  private static List<String> copyList(List<String> list) {
    if (list == null) return null;
    return Collections.unmodifiableList(new ArrayList<String>(list));
  }

  private static Map<String, String> copyMap(Map<String, String> map) {
    if (map == null) return null;
    return Collections.unmodifiableMap(new HashMap<String, String>(map));
  }

  /**
   * Missing arrays or objects become null fields, and an empty or null string in any of the five
   * lists ends the call with ConfigException, thrown unchecked.
   */
  public static AppConfig fromJson(JSONObject json) {
    Long sessionTimeout = json.optLong(stringTable[16]);
    // optLong gives 0 for a missing or non-numeric entry, and 0 maps to null, so an explicit 0 in
    // the JSON is treated the same as absence.
    sessionTimeout = sessionTimeout == 0 ? null : sessionTimeout;
    Long pollInterval = json.optLong(stringTable[20]);
    pollInterval = pollInterval == 0 ? null : pollInterval;
    Long retryInterval = json.optLong(stringTable[21]);
    retryInterval = retryInterval == 0 ? null : retryInterval;
    Long maxAge = json.optLong(stringTable[15]);
    maxAge = maxAge == 0 ? null : maxAge;

    List<String> enabledKeys = readStringList(json, stringTable[19]);
    List<String> disabledKeys = readStringList(json, stringTable[13]);
    List<String> sampleKeys = readStringList(json, stringTable[18]);
    List<String> forcedKeys = readStringList(json, stringTable[12]);
    List<String> experimentIds = readStringList(json, stringTable[14]);

    Map<String, String> variables = readMap(json, stringTable[17]);
    return new AppConfig(sessionTimeout, pollInterval, retryInterval, maxAge, enabledKeys, disabledKeys, sampleKeys, forcedKeys, variables, experimentIds);
  }

  /**
   * Returns null when the key is missing or not an array, so callers can tell absence from an
   * empty array. Any failure, including the ConfigException for an empty element, is rethrown
   * unchanged through sneakyThrow.
   */
  private static List<String> readStringList(JSONObject json, String key) {
    try {
      List<String> list = null;
      JSONArray jsonArray = json.optJSONArray(key);
      if (jsonArray != null) {
        list = new ArrayList<String>();
        for (int i=0; i<jsonArray.length(); i++) {
          String s = jsonArray.getString(i);
          if (s == null || "".equals(s)) {
            throw new ConfigException(stringTable[11]);
          }
          list.add(s);
        }
      }
      return list;
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  /**
   * Returns null when the key is missing or not an object; typing the values is left to
   * JsonUtils.toTypedMap.
   */
  private static Map<String, String> readMap(JSONObject json, String key) {
    Map<String, String> map = null;
    JSONObject jsonMap = json.optJSONObject(key);
    if (jsonMap != null) {
      map = JsonUtils.toTypedMap(jsonMap, String.class);
    }
    return map;
  }

  /**
   * Null fields are left out, lists keep their stored order, and a JSONException is rethrown
   * unchecked.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {

    if (sessionTimeout != null) {
      json.put(stringTable[10], sessionTimeout);
    }
    if (pollInterval != null) {
      json.put(stringTable[2], pollInterval);
    }
    if (retryInterval != null) {
      json.put(stringTable[8], retryInterval);
    }
    if (maxAge != null) {
      json.put(stringTable[9], maxAge);
    }
    if (enabledKeys != null) {
      JSONArray enabled = new JSONArray();
      for (String s : enabledKeys) enabled.put(s);
      json.put(stringTable[6], enabled);
    }
    if (disabledKeys != null) {
      JSONArray disabled = new JSONArray();
      for (String s : disabledKeys) disabled.put(s);
      json.put(stringTable[3], disabled);
    }
    if (sampleKeys != null) {
      JSONArray sampled = new JSONArray();
      for (String s : sampleKeys) sampled.put(s);
      json.put(stringTable[7], sampled);
    }
    if (forcedKeys != null) {
      JSONArray forced = new JSONArray();
      for (String s : forcedKeys) forced.put(s);
      json.put(stringTable[1], forced);
    }
    if (variables != null) {
      // This local shadows the field, which is why the loop reads this.variables.
      JSONObject variables = new JSONObject();
      for (Map.Entry<String, String> entry : this.variables.entrySet()) {
        variables.put(entry.getKey(), entry.getValue());
      }
      json.put(stringTable[4], variables);
    }
    if (experimentIds != null) {
      json.put(stringTable[5], new JSONArray(experimentIds));
    }
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }

    return json;
  }

  public Long getSessionTimeout() {
    return sessionTimeout;
  }

  public Long getPollInterval() {
    return pollInterval;
  }

  public Long getRetryInterval() {
    return retryInterval;
  }

  public Long getMaxAge() {
    return maxAge;
  }

  public List<String> getEnabledKeys() {
    return enabledKeys;
  }

  public List<String> getDisabledKeys() {
    return disabledKeys;
  }

  public List<String> getSampleKeys() {
    return sampleKeys;
  }

  public List<String> getForcedKeys() {
    return forcedKeys;
  }

  public Map<String, String> getVariables() {
    return variables;
  }

  public String getConfigHash() {
    return configHash;
  }

  /**
   * Tells whether this is a default config, that is one which was not modified from the default Apptimize config.
   */
  public boolean isDefault() {
    // Only the key-list digest is compared, so a config with DEFAULT's key lists but other
    // intervals or variables still counts as default.
    return getConfigHash().equals(DEFAULT.getConfigHash());
  }

  @Override
  public boolean equals(Object o) {
    // Compares every field except configHash; a null field matches only null. The instanceof test
    // also returns false for a null argument.
    if (!(o instanceof AppConfig)) return false;
    AppConfig that = (AppConfig)o;
    return (sessionTimeout == null ? that.getSessionTimeout() == null : sessionTimeout.equals(that.getSessionTimeout())) &&
           (pollInterval == null ? that.getPollInterval() == null : pollInterval.equals(that.getPollInterval())) &&
           (retryInterval == null ? that.getRetryInterval() == null : retryInterval.equals(that.getRetryInterval())) &&
           (maxAge == null ? that.getMaxAge() == null : maxAge.equals(that.getMaxAge())) &&
           ValueComparator.deepEquals(enabledKeys, that.getEnabledKeys()) &&
           ValueComparator.deepEquals(disabledKeys, that.getDisabledKeys()) &&
           ValueComparator.deepEquals(sampleKeys, that.getSampleKeys()) &&
           ValueComparator.deepEquals(forcedKeys, that.getForcedKeys()) &&
           ValueComparator.deepEquals(variables, that.getVariables()) &&
           ValueComparator.deepEquals(experimentIds, that.experimentIds);
  }

  @Override
  public int hashCode() {
    // Hashes just the four intervals, a subset of what equals compares, so equal configs hash
    // alike, while configs that differ only in their collections collide.
    return Objects.hash(sessionTimeout, pollInterval, retryInterval, maxAge);
  }

  @Override
  public String toString() {
    return stringTable[22] + sessionTimeout +
        stringTable[29] + pollInterval +
        stringTable[28] + retryInterval +
        stringTable[24] + maxAge +
        stringTable[32] + enabledKeys +
        stringTable[27] + disabledKeys +
        stringTable[30] + sampleKeys +
        stringTable[25] + forcedKeys +
        stringTable[26] + variables +
        stringTable[31] + experimentIds +
        stringTable[23] + configHash + '\'' +
        '}';
  }

  /**
   * Maps an experiment id to the group of EventTypes it enables; a group holds one to three types.
   */
  private static final Map<String, EventType[]> keyToTypes = new HashMap<String, EventType[]>();
  static {
    keyToTypes.put(decodeString(xorChars("")), new EventType[]{ EventType.FIRST_EXPERIMENT });
    keyToTypes.put(decodeString(xorChars("")), new EventType[]{ EventType.SECOND_EXPERIMENT });
    keyToTypes.put(decodeString(xorChars("")), new EventType[]{ EventType.THIRD_EXPERIMENT });
    keyToTypes.put(decodeString(xorChars("")), new EventType[]{ EventType.FOURTH_EXPERIMENT_PRIMARY, EventType.FOURTH_EXPERIMENT_SECONDARY });
    keyToTypes.put(decodeString(xorChars("")), new EventType[]{ EventType.FIFTH_EXPERIMENT });
    keyToTypes.put(decodeString(xorChars("")), new EventType[]{ EventType.SIXTH_EXPERIMENT });
    keyToTypes.put(decodeString(xorChars("")), new EventType[]{ EventType.SEVENTH_EXPERIMENT_FIRST, EventType.SEVENTH_EXPERIMENT_SECOND, EventType.SEVENTH_EXPERIMENT_THIRD });
  }

  /**
   * CUSTOM is always included. A null experimentIds enables every mapped type; otherwise only the
   * groups of the listed ids are added, and unknown ids are logged and skipped. For example, a
   * list with one id mapped to the two FOURTH types yields CUSTOM plus those two, an empty list
   * yields only CUSTOM, and a repeated id adds nothing more.
   */
  public Set<EventType> getEnabledTypes() {
    Set<EventType> result = new HashSet<EventType>();
    result.add(EventType.CUSTOM);

    if (experimentIds != null) {
      for (String key : experimentIds) {
        EventType[] types = keyToTypes.get(key);
        if (types == null) {
          SdkLog.warning(logTag, stringTable[0] + key);
        } else {
          result.addAll(Arrays.asList(types));
        }
      }
    } else {
      for (EventType[] types : keyToTypes.values()) {
        result.addAll(Arrays.asList(types));
      }
    }
    return result;
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates as is; the
    // RuntimeException return type only lets callers write throw.
    throw (T) throwable;
  }

  // Unmasks every character with a five-value repeating key.
  private static String decodeString(char[] chars) {
    int i = 0;
    while (i < chars.length) {
      int mask;
      // The mask follows the index mod 5: index 0 uses 101, index 7 uses 120 because 7 mod 5 is 2,
      // and index 9 uses 18.
      switch (i % 5) {
        case 0:
          mask = 101;
          break;
        case 1:
          mask = 21;
          break;
        case 2:
          mask = 120;
          break;
        case 3:
          mask = 96;
          break;
        default:
          mask = 18;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
      i++;
    }
    // Interning makes equal decoded strings share one instance.
    return new String(chars).intern();
  }

  // Single-character strings get an extra mask on their first character.
  private static char[] xorChars(String string) {
    char[] chars = string.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length >= 2 || length == 0) {
        return chars;
      }
    } while (length == 0);
    // A one-character string thus gets this 0x12 mask and then decodeString's index-0 mask of 101.
    chars[0] ^= 0x12;
    return chars;
  }

  /**
   * Filled by the static block below, which runs after DEFAULT, EMPTY and keyToTypes are built, so
   * only code running after class initialization may read it.
   */
  private static final String[] stringTable;

  static {
    // Sized 33 for indices 0 to 32: getEnabledTypes uses 0, toJson 1 to 10, readStringList 11,
    // fromJson 12 to 21 and toString 22 to 32.
    final String[] ss = new String[33];
    ss[0] = decodeString(xorChars(""));
    ss[1] = decodeString(xorChars(""));
    ss[2] = decodeString(xorChars(""));
    ss[3] = decodeString(xorChars(""));
    ss[4] = decodeString(xorChars(""));
    ss[5] = decodeString(xorChars(""));
    ss[6] = decodeString(xorChars(""));
    ss[7] = decodeString(xorChars(""));
    ss[8] = decodeString(xorChars(""));
    ss[9] = decodeString(xorChars(""));
    ss[10] = decodeString(xorChars(""));
    ss[11] = decodeString(xorChars(""));
    ss[12] = decodeString(xorChars(""));
    ss[13] = decodeString(xorChars(""));
    ss[14] = decodeString(xorChars(""));
    ss[15] = decodeString(xorChars(""));
    ss[16] = decodeString(xorChars(""));
    ss[17] = decodeString(xorChars(""));
    ss[18] = decodeString(xorChars(""));
    ss[19] = decodeString(xorChars(""));
    ss[20] = decodeString(xorChars(""));
    ss[21] = decodeString(xorChars(""));
    ss[22] = decodeString(xorChars(""));
    ss[23] = decodeString(xorChars(""));
    ss[24] = decodeString(xorChars(""));
    ss[25] = decodeString(xorChars(""));
    ss[26] = decodeString(xorChars(""));
    ss[27] = decodeString(xorChars(""));
    ss[28] = decodeString(xorChars(""));
    ss[29] = decodeString(xorChars(""));
    ss[30] = decodeString(xorChars(""));
    ss[31] = decodeString(xorChars(""));
    ss[32] = decodeString(xorChars(""));
    stringTable = ss;
  }
}
