package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A predicate expression.  The expression may require data in order to be
 * evaluated to some Boolean value.
 *
 * This class is immutable.
 */
public class Feature {
    // String table; each entry is decoded from an obfuscated literal.
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static final String TAG = Feature.class.getSimpleName();

    /**
     * The JSON key at the given index of the string table; the value sources
     * write their source key with it.
     */
    static String jsonKey(int index) {
        return STRINGS[index];
    }

    private static final Map<Operator, ExpressionType> typeByOperator;
    static {
        typeByOperator = new HashMap<Operator, ExpressionType>();

        typeByOperator.put(Operator.EQUALS, ExpressionType.SCALAR);
        typeByOperator.put(Operator.NOT_EQUALS, ExpressionType.SCALAR);
        typeByOperator.put(Operator.MATCHES, ExpressionType.SCALAR);
        typeByOperator.put(Operator.NOT_MATCHES, ExpressionType.SCALAR);
        typeByOperator.put(Operator.GREATER_THAN, ExpressionType.SCALAR);
        typeByOperator.put(Operator.GREATER_OR_EQUAL, ExpressionType.SCALAR);
        typeByOperator.put(Operator.LESS_THAN, ExpressionType.SCALAR);
        typeByOperator.put(Operator.LESS_OR_EQUAL, ExpressionType.SCALAR);
        typeByOperator.put(Operator.IS_TRUE, ExpressionType.SCALAR);
        typeByOperator.put(Operator.MATCHES_MAPS, ExpressionType.MAPS);
        typeByOperator.put(Operator.IN_LIST, ExpressionType.LIST);
        typeByOperator.put(Operator.NOT_IN_LIST, ExpressionType.LIST);
        typeByOperator.put(Operator.INTERSECTS, ExpressionType.SET);
        typeByOperator.put(Operator.AND, ExpressionType.COMPOUND);
        typeByOperator.put(Operator.OR, ExpressionType.COMPOUND);
        typeByOperator.put(Operator.NOT, ExpressionType.COMPOUND);
        typeByOperator.put(Operator.IS_NULL, ExpressionType.COMPOUND);
        typeByOperator.put(Operator.IS_NOT_NULL, ExpressionType.COMPOUND);
        // String operations:
        typeByOperator.put(Operator.VALUE_IS_NULL, ExpressionType.STRING);
        typeByOperator.put(Operator.VALUE_IS_NOT_NULL, ExpressionType.STRING);
        typeByOperator.put(Operator.HAS_VALUE, ExpressionType.STRING);
        typeByOperator.put(Operator.NOT_HAS_VALUE, ExpressionType.STRING);
        typeByOperator.put(Operator.IS_KNOWN_OPERATOR, ExpressionType.STRING);
        typeByOperator.put(Operator.IS_UNKNOWN_OPERATOR, ExpressionType.STRING);
    }

    public static int flag;

    /**
     * An enumeration of values indicating the type of expression.  The type
     * indicates how the {@code value} field of a given Feature is used.
     */
    private ExpressionType type;

    /**
     * The {@link FeatureValue} supplies the input of the predicate
     * expression.
     */
    private FeatureValue valueSource;

    /**
     * The Operator indicates the predicate expression to be evaluated.
     */
    private Operator operator;

    /**
     * The operand values used in the evaluation of the predicate.
     */
    private Object value;

    /**
     * The context this Feature was created with.
     */
    private ActionQueue provider;

    /**
     * Private constructor used internally.  Use {@link #fromJson} to create
     * instances.
     *
     * @param type the {@link ExpressionType} for this expression.
     * @param valueSource the {@link FeatureValue} for this expression, or
     *        {@code null}.
     * @param operator the {@link Operator} specified by this expression.
     * @param value the operand of the expression.
     * @param provider an ActionQueue
     */
    private Feature(ExpressionType type, FeatureValue valueSource,
            Operator operator, Object value,
            ActionQueue provider)
    {
        this.type          = type;
        this.valueSource   = valueSource;
        this.operator      = operator;
        this.value         = value;
        this.provider      = provider;
    }

    /**
     * Decodes a string literal by XOR-ing each character with a repeating key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 123;
                break;
            case 1:
                key = 103;
                break;
            case 2:
                key = 48;
                break;
            case 3:
                key = 14;
                break;
            default:
                key = 88;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    //----------------------------------------------------------------
    // JSON conversion
    //----------------------------------------------------------------

    /**
     * Builds a Feature object from a JSONObject.
     *
     * @param json source of data
     * @param provider the ActionQueue creating the Feature.
     */
    @SuppressWarnings("unchecked")
    public static Feature fromJson(JSONObject json,
            ActionQueue provider)
            throws JSONException
    {
        FeatureValue valueSource = null;

        String appBuildVar = json.optString(STRINGS[20], null);
        if (appBuildVar != null) {
            valueSource = new AppBuildValue(appBuildVar);
        }

        String constant = json.optString(STRINGS[27], null);
        if (constant != null) {
            valueSource = new ConstantValue(constant);
        }

        String customVar = json.optString(STRINGS[26], null);
        if (customVar != null) {
            valueSource = new CustomVariableValue(customVar);
        }

        String internalVar = json.optString(STRINGS[24], null);
        if (internalVar != null) {
            valueSource = new InternalVariableValue(internalVar, provider);
        }

        String remoteSetVar = json.optString(STRINGS[34], null);
        if (remoteSetVar != null) {
            valueSource = new RemoteSetValue(remoteSetVar);
        }

        Object defaultValue = null;

        ExpressionType type;
        Object value = null;
        Operator operator = parseOperator(json.optString(STRINGS[30]));

        type = typeFor(operator);
        if (type == ExpressionType.COMPOUND) {
            // This is a compound expression.  We need to build the series of
            // expression values to be evaluated when we're ready.
            JSONArray arr = json.optJSONArray(STRINGS[22]);
            List<Feature> expressions = null;
            if (arr != null) {
                expressions = new ArrayList<Feature>();
                for (int j = 0; j != arr.length(); ++j) {
                    try {
                        Feature expression = Feature.fromJson(
                                arr.getJSONObject(j), provider);
                        expressions.add(expression);
                    } catch (Exception e) {
                        expressions.add(null);
                    }
                }
                expressions = Collections.unmodifiableList(expressions);
            }
            value = expressions;
        } else if (type == ExpressionType.LIST) {
            JSONArray arr = json.optJSONArray(STRINGS[25]);
            List<Object> elements = null;
            if (arr != null) {
                elements = new ArrayList<Object>();
                for (int j = 0; j != arr.length(); ++j) {
                    if (arr.isNull(j)) {
                        elements.add(null);
                    } else {
                        // We expect to have either a string or a number;
                        // anything else is stored as null.
                        Object obj = arr.get(j);
                        if (obj instanceof String ||
                            obj instanceof Number) {

                            elements.add(arr.get(j));
                        } else {
                            elements.add(null);
                        }
                    }
                }
                elements = Collections.unmodifiableList(elements);
            }
            value = elements;
        } else if (type == ExpressionType.SET &&
                operator == Operator.INTERSECTS) {
            // This is a set of strings and/or numbers, represented internally
            // as Strings.
            JSONArray arr = json.optJSONArray(STRINGS[32]);
            Set<Object> elements = null;
            if (arr != null) {
                elements = new HashSet<Object>();
                for (int j = 0; j != arr.length(); ++j) {
                    if (arr.isNull(j)) {
                        elements.add(null);
                    } else {
                        // We expect to have either a string or a number;
                        // anything else is stored as null.
                        Object obj = arr.get(j);
                        if (obj instanceof String) {
                            elements.add(arr.get(j));
                        } else if (obj instanceof Integer) {
                            elements.add(arr.get(j).toString());
                        } else if (obj instanceof Number) {
                            elements.add(arr.get(j).toString());
                        } else {
                            elements.add(null);
                        }
                    }
                }
                elements = Collections.unmodifiableSet(elements);
            }
            value = elements;
        } else if (type == ExpressionType.MAPS &&
                operator == Operator.MATCHES_MAPS) {
            JSONObject operand = json.optJSONObject(STRINGS[23]);
            Map<String, String> mapOperand;
            if (operand == null) {
                mapOperand = null;
            } else {
                mapOperand = Collections.unmodifiableMap(
                        CollectionUtils.castValues(JsonUtils.toStringMap(operand),
                                String.class));
            }
            value = mapOperand;
        } else if (type == ExpressionType.SCALAR ||
                type == ExpressionType.STRING) {
            if (json.isNull(STRINGS[33])) {
                value = null;
            } else {
                value = json.get(STRINGS[28]);
                if (value instanceof String || value instanceof Number) {
                    // This is expected.  The parameter needs to be a
                    // string or a number.
                } else {
                    value = null;
                }
            }
        } else {
            // Use the value as-is.
            SdkLog.info(TAG, STRINGS[31]);
            value = json.opt(STRINGS[29]);
        }

        if (CollectionUtils.countNonNull(appBuildVar, constant, customVar, internalVar,
                remoteSetVar, defaultValue) > 1) {
            throw new JSONException(STRINGS[21]);
        }

        return new Feature(type, valueSource, operator, value, provider);
    }

    /**
     * Creates a JSON representation of this expression.
     *
     * @return the JSON representation of this Feature.  The returned
     *         value is not attached to the Feature in any way.  Edits
     *         on the returned JSONObject will not be saved.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (valueSource != null) {
                valueSource.writeJson(json);
            }
            json.put(STRINGS[16], operatorName(operator));
            if (value == null) {
                // No operand to serialize.
            } else if (type == ExpressionType.COMPOUND) {
                List<Feature> subExpressions = (List<Feature>)value;
                JSONArray arr = new JSONArray();
                for (Feature subExpression : subExpressions) {
                    if (subExpression == null) {
                        arr.put(JSONObject.NULL);
                    } else {
                        arr.put(subExpression.toJson());
                    }
                }
                json.put(STRINGS[17], arr);
            } else if (type == ExpressionType.LIST) {
                List<Object> operand = (List<Object>)value;
                JSONArray arr = new JSONArray();
                for (Object obj : operand) {
                    arr.put(obj);
                }
                json.put(STRINGS[18], arr);
            } else if (type == ExpressionType.SET) {
                Set<Object> operand = (Set<Object>)value;
                JSONArray arr = new JSONArray();
                for (Object obj : operand) {
                    arr.put(obj);
                }
                json.put(STRINGS[15], arr);
            } else if (type == ExpressionType.MAPS &&
                    operator == Operator.MATCHES_MAPS) {
                Map<String, String> mapOperand = (Map<String, String>)value;
                json.put(STRINGS[14], new JSONObject(mapOperand));
            } else {
                json.put(STRINGS[19], value);
            }
        } catch (JSONException exception) {
            throw rethrow(exception);
        }

        return json;
    }

    //----------------------------------------------------------------
    // Tagged JSON array conversion
    //----------------------------------------------------------------

    public static JSONArray toJsonArray(List<Feature> features) {
        JSONArray outcomesArray = new JSONArray();
        for (Feature feature : features) {
            outcomesArray.put(feature.toJson());
        }
        return outcomesArray;
    }

    public JSONObject toTaggedJson(ConfigSnapshot snapshot) {
        if ((type == ExpressionType.SCALAR) ||
                (type == ExpressionType.LIST))
        {
            // Only scalar and list features are tagged.
        } else {
            return null;
        }

        // Adds the resolved input value of this Feature.
        JSONObject json = toJson();
        try {
            json.put(STRINGS[89], valueSource == null ? null : resolveValue(snapshot));
        } catch (JSONException exception) {
            throw rethrow(exception);
        }

        return json;
    }

    public static Set<Feature> filterMatching(List<Feature> features,
            ConfigSnapshot snapshot)
    {
        Set<Feature> matchingFeatures = new HashSet<Feature>();
        for (Feature feature : features) {
            Boolean evaluation = feature.evaluate(snapshot);
            if (evaluation != null && evaluation) {
                matchingFeatures.add(feature);
            }
        }
        return matchingFeatures;
    }

    public static Set<Feature> excludeMatching(List<Feature> features,
            ConfigSnapshot snapshot) {
        Set<Feature> set = new HashSet<>(features);
        set.removeAll(filterMatching(features, snapshot));
        return set;
    }

    public static JSONArray toJsonArrayFor(Collection<Feature> features,
            ConfigSnapshot snapshot)
    {
        JSONArray outcomesArray = new JSONArray();
        for (Feature feature : features) {
            JSONObject outcome = feature.toTaggedJson(snapshot);
            if (outcome != null) {
                outcomesArray.put(outcome);
            }
        }
        return outcomesArray;
    }

    //----------------------------------------------------------------
    // Evaluation
    //----------------------------------------------------------------

    /**
     * Evaluates this Feature expression.
     *
     * @param snapshot the snapshot supplying the data used in the evaluation.
     *
     * @return {@code Boolean.TRUE} when the evaluation resulted in a
     *         {@code true} result, {@code Boolean.FALSE} when it resulted in
     *         a {@code false} result.  {@code null} indicates that the
     *         Feature could not be evaluated.
     */
    public Boolean evaluate(ConfigSnapshot snapshot) {
        if (type == ExpressionType.UNSUPPORTED) {
            SdkLog.info(TAG, STRINGS[5]);
            return null;
        }

        Boolean result = null;

        //
        // Get the value to be used as input to the evaluation.
        //
        if ((type == ExpressionType.SCALAR) ||
            (type == ExpressionType.LIST) ||
            (type == ExpressionType.MAPS) ||
            (type == ExpressionType.SET))
        {
            // These types of operators take a data-based parameter.
            if (valueSource == null) {
                // Without a feature value this expression can't be evaluated.
                SdkLog.warning(TAG, STRINGS[7]);
                return null;
            }

            boolean compareAsVersions = valueSource.usesVersionComparison(snapshot);
            Object inputValue = resolveValue(snapshot);
            if (inputValue == null) {
                return null;
            }

            //
            // Perform the evaluation.
            //
            if (type == ExpressionType.SCALAR) {
                // This is a basic scalar-based comparison.
                result = evaluateScalar(inputValue, compareAsVersions);
            } else if (type == ExpressionType.LIST) {
                // This is a basic scalar within a list comparison.
                result = evaluateInList(inputValue, compareAsVersions);
            } else if (type == ExpressionType.SET) {
                // This is a (string) set intersection comparison.
                result = evaluateSetIntersects(inputValue);
            } else {
                // This is a comparison involving attributes and a list of maps.
                result = evaluateMatchingMaps(inputValue);
            }
        } else if (type == ExpressionType.COMPOUND) {
            // This is a binary or n-ary comparison.
            result = evaluateCompound(snapshot);
        } else if (type == ExpressionType.STRING) {
            // This is a unary string-oriented operation.
            result = evaluateStringOp(snapshot.getSource());
        } else {
            SdkLog.error(TAG, STRINGS[6] + type);
        }

        return result;
    }

    /**
     * Evaluates this expression for which the input value is a simple
     * scalar type such as a string, a number or a boolean.
     *
     * @param inputValue the input value for the predicate expression.  Must
     *        be either a String, Number or Boolean.  Numeric input values
     *        will be compared with double precision.
     * @param compareAsVersions if true, strings are compared as versions
     * @return whether or not the expression evaluates to a true value.
     */
    private Boolean evaluateScalar(Object inputValue, boolean compareAsVersions)
    {
        if (type != ExpressionType.SCALAR) {
            throw new IllegalStateException();
        }

        if (inputValue == null) {
            SdkLog.info(TAG, STRINGS[77]);
            return null;
        }

        return compareValues(inputValue, operator, value, compareAsVersions);
    }

    private static Boolean compareValues(Object left, Operator operator,
            Object right, boolean compareAsVersions)
    {
        if (left == null)
            return null;

        // Handle cross-type numeric comparisons.
        if (left instanceof Number && right instanceof String) {
            try {
                right = Double.valueOf((String) right);
            } catch (NumberFormatException e) {
                // Leave it alone.
            }
        }

        if (left instanceof String && right instanceof Number) {
            try {
                left = Double.valueOf((String) left);
            } catch (NumberFormatException e) {
                // Leave it alone.
            }
        }

        if (left instanceof String) {
            if (right == null) {
                SdkLog.error(TAG, STRINGS[60]);
                return null;
            }

            if (!(right instanceof String)) {
                SdkLog.error(TAG, STRINGS[64] + right + STRINGS[66] +
                        right.getClass() + STRINGS[68]);
                return null;
            }
            return compareStrings((String) left, operator, (String) right,
                    compareAsVersions);
        }

        if (left instanceof Number) {
            if (right == null) {
                SdkLog.error(TAG, STRINGS[65]);
                return null;
            }

            if (!(right instanceof Number)) {
                SdkLog.error(TAG, STRINGS[62] + right + STRINGS[70] +
                        right.getClass() + STRINGS[69]);
                return null;
            }
            return compareDoubles(((Number) left).doubleValue(), operator,
                    ((Number) right).doubleValue());
        }

        if (left instanceof Boolean &&
                right == null &&
                operator == Operator.IS_TRUE) {
            return (Boolean) left;
        }

        if (left instanceof Boolean && right instanceof String) {
            String rightStr = (String) right;
            boolean rightVal;
            if (rightStr.equals(STRINGS[67])) {
                rightVal = true;
            } else if (rightStr.equals(STRINGS[63])) {
                rightVal = false;
            } else {
                SdkLog.error(TAG, STRINGS[61] + right);
                return null;
            }
            return compareBooleans((Boolean) left, operator, rightVal);
        }

        return null;
    }

    private static Boolean compareBooleans(boolean leftVal, Operator operator,
            boolean rightVal)
    {
        SdkLog.verbose(TAG, STRINGS[51] +
                operatorName(operator) +
                STRINGS[48] + leftVal +
                STRINGS[50] + rightVal);

        switch (operator) {
        case EQUALS:
            return leftVal == rightVal;
        }

        SdkLog.error(TAG, STRINGS[49] + operator);
        return null;
    }

    private static Boolean compareDoubles(double leftVal, Operator operator,
            double rightVal)
    {
        double epsilon =  0.00000001;

        SdkLog.verbose(TAG, STRINGS[2] +
                operatorName(operator) +
                STRINGS[4] + leftVal +
                STRINGS[3] + rightVal);

        switch (operator) {
        case EQUALS:
            return Math.abs(leftVal - rightVal) < epsilon;

        case NOT_EQUALS:
            return Math.abs(leftVal - rightVal) > epsilon;

        case GREATER_THAN:
            return (leftVal - rightVal) > epsilon;

        case GREATER_OR_EQUAL:
            return (leftVal - rightVal) > -epsilon;

        case LESS_THAN:
            return (leftVal - rightVal) < -epsilon;

        case LESS_OR_EQUAL:
            return (leftVal - rightVal) < epsilon;
        default :
            return null;
        }
    }

    private static Boolean compareStrings(String leftVal, Operator operator,
            String rightVal, boolean compareAsVersions)
    {
        SdkLog.verbose(TAG, STRINGS[42] +
                operatorName(operator) +
                STRINGS[43] + leftVal +
                STRINGS[40] + rightVal);

        if (operator == Operator.MATCHES) {
            // A regex match operation.
            return matchesRegex(leftVal, rightVal);
        } else if (operator == Operator.NOT_MATCHES) {
            // A regex non-match operation.
            Boolean matching = matchesRegex(leftVal, rightVal);
            if (matching == null) {
                return null;
            }
            return !matching;
        }

        // Without version comparison, strings are compared
        // case-insensitively.
        if (!compareAsVersions) {
            switch (operator) {
            case EQUALS:
                return leftVal.toLowerCase().equals(rightVal.toLowerCase());
            case NOT_EQUALS:
                return !leftVal.toLowerCase().equals(rightVal.toLowerCase());
            }

            return null;
        }

        // This comparison uses the numeric ordering of version strings.
        try {
            switch (operator) {
            case EQUALS:
                return compareVersions(leftVal, rightVal) == 0;
            case NOT_EQUALS:
                return compareVersions(leftVal, rightVal) != 0;
            case GREATER_THAN:
                return compareVersions(leftVal, rightVal) > 0;
            case GREATER_OR_EQUAL:
                return compareVersions(leftVal, rightVal) >= 0;
            case LESS_THAN:
                return compareVersions(leftVal, rightVal) < 0;
            case LESS_OR_EQUAL:
                return compareVersions(leftVal, rightVal) <= 0;
            default :
                return null;
            }
        } catch (NumberFormatException exception) {
            // This means that one or both of the argument versions could
            // not be parsed.
            SdkLog.error(TAG, STRINGS[41], exception);
            return null;
        }
    }

    private static Boolean matchesRegex(String leftVal, String rightVal) {
        try {
            // We always use case-insensitivity on the regex matching.
            Pattern pattern = Pattern.compile(rightVal, Pattern.CASE_INSENSITIVE);
            return pattern.matcher(leftVal).matches();
        } catch (PatternSyntaxException e) {
            SdkLog.error(TAG, STRINGS[88] +
                    rightVal);
            return null;
        }
    }

    /**
     * Adds all the data keys that (might) be used while evaluating this
     * Feature to the argument {@code Set}.
     *
     * @param keys a set of keys to be augmented with evaluated keys.
     * @param snapshot the snapshot to use for determining the key name.
     */
    @SuppressWarnings("unchecked")
    private void collectKeys(Set<String> keys, ConfigSnapshot snapshot) {
        if (value != null && type == ExpressionType.COMPOUND) {
            List<Feature> subExpressions = (List<Feature>)value;
            for (Feature subExpression : subExpressions) {
                if (subExpression != null) {
                    subExpression.collectKeys(keys, snapshot);
                }
            }
        } else {
            String featureName = getKeyName(snapshot);
            if (featureName != null && "".compareTo(featureName) != 0) {
                keys.add(featureName);
            }
        }
    }

    /**
     * Gets the key used by this Feature.
     *
     * @param snapshot the ConfigSnapshot to use to generate the key's value.
     * @return the name of the data used as input to this expression, or
     *         {@code null} if this Feature has no such key.
     */
    private String getKeyName(ConfigSnapshot snapshot) {
        try {
            if (valueSource instanceof RemoteSetValue) {
                String template = null;
                String variableKey = ((RemoteSetValue) valueSource).getKey();
                if (variableKey != null) {
                    template = snapshot.getSettings().getVariables().get(variableKey);
                }

                if (template == null) {
                    throw new FeatureException(STRINGS[75]);
                }

                return buildUrl(template, snapshot.getUserAttributes(),
                    snapshot.getVersion());
            }

            return null;
        } catch (Exception exception) {
            throw rethrow(exception);
        }
    }

    public static String buildUrl(String template, Map<String, Object> attributes, int version) {
        try {
            String urlStr = substituteParams(template, attributes);
            if (urlStr == null) {
                return null;
            }

            urlStr = appendQuery(new URL(urlStr), STRINGS[71],
                Integer.toString(version)).toString();

            return urlStr;
        } catch (MalformedURLException exception) {
            throw rethrow(exception);
        }
    }

    static String substituteParams(String urlTemplate, Map<String, Object> attributes) {
        try {
            String result = urlTemplate;

            Pattern p = Pattern.compile(STRINGS[0]);
            Matcher matcher = p.matcher(result);
            while (matcher.find()) {
                String key = matcher.group(1);
                Object value = attributes.get(key);
                if (value == null) {
                    return null;
                }

                String replaceValue = URLEncoder.encode(value.toString(), STRINGS[1]);

                result = matcher.replaceFirst(replaceValue);

                // Continue looking after the replacement string; the length
                // of the replacement may differ from the length of the key.
                int searchStart = matcher.start(0) + replaceValue.length();

                matcher = p.matcher(result);
                matcher.region(searchStart, result.length());
            }
            return result;
        } catch (UnsupportedEncodingException exception) {
            throw rethrow(exception);
        }
    }

    static URL appendQuery(URL url, String paramName, String paramValue) {
        try {
            String query = url.getQuery();

            String prefix = query != null && query.length() != 0 ? "" : "";

            String suffix = prefix + URLEncoder.encode(paramName.toString(), STRINGS[53]) +
                "" + URLEncoder.encode(paramValue.toString(), STRINGS[52]);

            return new URL(url.toString() + suffix);
        } catch (UnsupportedEncodingException | MalformedURLException exception) {
            throw rethrow(exception);
        }
    }

    public Set<String> collectKeysFor(ConfigSnapshot snapshot) {
        Set<String> keys = new HashSet<String>();
        collectKeys(keys, snapshot);
        return keys;
    }

    //
    // Versioning comparison support.
    //
    private static final Pattern digitPattern =
        Pattern.compile(decode(""));

    /**
     * Performs a numeric comparison on strings that represent version
     * values.
     *
     * @param leftVersion a string representing a version.
     * @param rightVersion a string representing a version.
     * @return -1 if left &lt; right; 0 if left == right; 1 if left &gt; right
     * @throws NumberFormatException if either string cannot be parsed into a
     *         numeric version value.
     */
    static int compareVersions(String leftVersion, String rightVersion)
            throws NumberFormatException
    {
        Matcher leftMatcher = digitPattern.matcher(leftVersion);
        Matcher rightMatcher = digitPattern.matcher(rightVersion);
        boolean leftValue = true;
        boolean rightValue = true;
        while (leftValue || rightValue) {
            int leftInt = 0;
            leftValue = leftMatcher.find();
            if (leftValue) {
                leftInt = Integer.parseInt(leftMatcher.group());
            }
            int rightInt = 0;
            rightValue = rightMatcher.find();
            if (rightValue) {
                rightInt = Integer.parseInt(rightMatcher.group());
            }
            if (leftInt < rightInt) {
                return -1;
            }
            if (leftInt > rightInt) {
                return 1;
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateInList(Object inputValue, boolean compareAsVersions) {
        if (type != ExpressionType.LIST) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        List<Object> literals = (List<Object>)value;

        if (inputValue == null) {
            SdkLog.info(TAG, STRINGS[85]);
            return null;
        }

        SdkLog.verbose(TAG, STRINGS[83] + operatorName(operator) + STRINGS[82] +
                inputValue + STRINGS[80] + literals);

        Boolean result = Boolean.FALSE;
        for (Object literal : literals) {
            if (literal == null) {
                result = null;
                SdkLog.verbose(TAG, STRINGS[81] + inputValue + STRINGS[78]);
                continue;
            }

            if (inputValue.equals(literal)) {
                result = Boolean.TRUE;
                SdkLog.verbose(TAG, STRINGS[84] +
                        inputValue + STRINGS[79] + literal);
                if (flag == 0) {
                    break;
                }
            }

            // For anything else, we'll just let the usual numeric/string
            // matching rules apply.
            Boolean itemResult = compareValues(inputValue, Operator.EQUALS,
                literal, compareAsVersions);
            if (itemResult == null) {
                result = null;
            } else if (itemResult) {
                result = Boolean.TRUE;
                if (flag == 0) {
                    break;
                }
            }
        }

        if (result == null) {
            return null;
        }

        if (operator == Operator.NOT_IN_LIST) {
            return !result;
        } else if (operator == Operator.IN_LIST) {
            return result;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateSetIntersects(Object inputValue) {
        if (type != ExpressionType.SET) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        Set<String> literals = (Set<String>)value;

        if (inputValue == null) {
            SdkLog.info(TAG, STRINGS[55]);
            return null;
        }

        SdkLog.verbose(TAG, STRINGS[57] + operatorName(operator) + STRINGS[54] +
                inputValue + STRINGS[56] + literals);

        Set<String> inputSet = (Set<String>)inputValue;
        Set<String> intersection = new HashSet<String>(literals);
        intersection.retainAll(inputSet);
        return new Boolean(!intersection.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateMatchingMaps(Object inputValue) {
        if (type != ExpressionType.MAPS) {
            throw new IllegalStateException();
        }

        if (operator != Operator.MATCHES_MAPS) {
            SdkLog.warning(TAG, STRINGS[36] + operator);
            return null;
        }

        if (value == null) {
            return null;
        }

        Map<String, String> rule = (Map<String, String>)value;
        List<Map<String, ?>> mapList = (List<Map<String, ?>>)inputValue;

        if (inputValue == null) {
            SdkLog.info(TAG, STRINGS[35]);
            return null;
        }

        SdkLog.verbose(TAG, STRINGS[38] + operatorName(operator) + STRINGS[37] +
            inputValue + STRINGS[39] + rule);

        Attribute ruleAttr = new Attribute(rule);

        // Iterate over all maps and see if the rule matches one.
        for (Map<String, ?> map : mapList) {
            Attribute candidate = new Attribute(map);

            int score = ruleAttr.match(candidate, new MatchOptions());
            if (score >= 0) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private Boolean evaluateCompound(ConfigSnapshot snapshot) {
        if (type != ExpressionType.COMPOUND) {
            throw new IllegalStateException();
        }

        Boolean result = null;
        if (value == null) {
            return null;
        }

        List<Feature> expressions = (List<Feature>)value;
        if (expressions.size() < 1) {
            SdkLog.debug(TAG, STRINGS[9]);
            return null;
        }
        Feature expression;

        if (operator == Operator.AND) {
            // AND expression
            result = Boolean.TRUE;
            for (Feature subExpression : expressions) {
                if (subExpression == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = subExpression.evaluate(snapshot);
                if (subResult == null) {
                    result = null;
                    continue;
                }
                if (!subResult) {
                    // This is the definitive result of the AND expression.
                    result = Boolean.FALSE;
                    if (flag == 0) {
                        // No need to continue.
                        break;
                    }
                }
            }
        } else if (operator == Operator.OR) {
            // OR expression
            result = Boolean.FALSE;
            for (Feature subExpression : expressions) {
                if (subExpression == null) {
                    result = null;
                    continue;
                }
                Boolean subResult = subExpression.evaluate(snapshot);
                if (subResult == null) {
                    result = null;
                    continue;
                }
                if (subResult) {
                    // This is the definitive result of the OR expression.
                    result = Boolean.TRUE;
                    if (flag == 0) {
                        // No need to continue.
                        break;
                    }
                }
            }
        } else if (operator == Operator.NOT) {
            // Invert expression
            if (expressions.size() != 1) {
                SdkLog.error(TAG, STRINGS[8]);
                return null;
            }

            expression = expressions.get(0);
            if (expression == null) {
                return null;
            }
            result = expression.evaluate(snapshot);
            if (result == null) {
                return null;
            }
            result = !result;
        } else if (operator == Operator.IS_NULL || operator == Operator.IS_NOT_NULL) {
            // Null-checking unary operators.
            if (expressions.size() != 1) {
                SdkLog.error(TAG, STRINGS[10] +
                    operatorName(operator) + STRINGS[11]);
                return null;
            }

            expression = expressions.get(0);
            if (expression == null) {
                result = (operator == Operator.IS_NULL);
            } else {
                result = expression.evaluate(snapshot);
                if (result == null) {
                    result = (operator == Operator.IS_NULL);
                } else {
                    result = (operator != Operator.IS_NULL);
                }
            }
        }

        return result;
    }

    //----------------------------------------------------------------
    // String operation evaluation support
    //----------------------------------------------------------------

    private Boolean evaluateStringOp(DataSource source) {
        Boolean result = null;

        if (value == null ||
            !(value instanceof String))
        {
            // There is no key name to evaluate against.
            if (operator == Operator.VALUE_IS_NULL ||
                operator == Operator.NOT_HAS_VALUE ||
                operator == Operator.IS_UNKNOWN_OPERATOR)
            {
                // Always true without data.
                result = Boolean.TRUE;
            } else if (operator == Operator.VALUE_IS_NOT_NULL ||
                       operator == Operator.HAS_VALUE ||
                       operator == Operator.IS_KNOWN_OPERATOR)
            {
                // Always false without data.
                result = Boolean.FALSE;
            } else {
                SdkLog.error(TAG, STRINGS[47] +
                    operatorName(operator));
                result = null;
            }
        } else if (operator == Operator.VALUE_IS_NULL) {
            // Null test.
            boolean absent = lookupValue((String)value, source) == null;
            result = absent;
        } else if (operator == Operator.VALUE_IS_NOT_NULL) {
            // Non-null test.
            boolean present = (lookupValue((String)value, source) != null);
            result = present;
        } else if (operator == Operator.HAS_VALUE) {
            // Key presence test.
            result = hasValue((String)value, source);
        } else if (operator == Operator.NOT_HAS_VALUE) {
            // Key absence test.
            result = !hasValue((String)value, source);
        } else if (operator == Operator.IS_KNOWN_OPERATOR) {
            // Test whether the value names a known operator.
            boolean known = parseOperator((String)value) != Operator.UNRECOGNIZED;
            result = known;
        } else if (operator == Operator.IS_UNKNOWN_OPERATOR) {
            // Test whether the value names an unknown operator.
            boolean unknownOperator = parseOperator((String)value) == Operator.UNRECOGNIZED;
            result = unknownOperator;
        } else {
            SdkLog.error(TAG, STRINGS[46] +
                operatorName(operator));
            result = null;
        }

        return result;
    }

    //----------------------------------------------------------------
    // Value resolution
    //----------------------------------------------------------------

    /**
     * Retrieves the input value used by this feature from its
     * {@link FeatureValue}.  Null is returned if the value could not be
     * resolved.
     */
    private Object resolveValue(ConfigSnapshot snapshot) {
        if ((type == ExpressionType.SCALAR) ||
            (type == ExpressionType.LIST) ||
            (type == ExpressionType.MAPS) ||
            (type == ExpressionType.SET))
        {
            // Proceed.  This is a type that can be supported.
        } else {
            throw new IllegalStateException(STRINGS[76]);
        }

        Object value = valueSource.resolve(snapshot);
        if (value == null) {
            valueSource.onMissingValue();
        }

        return value;
    }

    /**
     * Returns a user's data value associated with the given key name.
     *
     * @param key the key name whose value should be returned.
     * @param source the source of the value.
     * @return the value of the given key name in the data source, if the key
     *         is present.  {@code null} is returned if the data source does
     *         not contain an entry for the given key.
     */
    private static Object lookupValue(String key, DataSource source) {
        if (!hasValue(key, source)) {
            return null;
        }

        try {
            Object rawValue = source.getValue(key);
            if (rawValue == null) {
                SdkLog.debug(TAG, STRINGS[74] + key);
            }
            return rawValue;
        } catch (RuntimeException e) {
            SdkLog.error(TAG, STRINGS[72] + key, e);
            SdkLog.debug(TAG, STRINGS[73] + key);
            return null;
        }
    }

    /**
     * Reports whether there is an entry for the given key name in the argument
     * {@code DataSource}.
     *
     * @param key the name of the data value to query.
     * @param source the source of the data.
     * @return whether there is a data entry for the given key.
     */
    private static boolean hasValue(String key, DataSource source) {
        boolean assigned = source.containsKey(key);

        if (!assigned) {
            SdkLog.debug(TAG, STRINGS[59] + key + STRINGS[58]);
        }

        return assigned;
    }

    //----------------------------------------------------------------
    // Operator translations
    //----------------------------------------------------------------

    static Operator parseOperator(String operatorName) {
        Operator oper = Operator.fromString(operatorName);

        if (oper == Operator.UNRECOGNIZED) {
            SdkLog.warning(TAG, STRINGS[86] + operatorName + STRINGS[87]);
        }

        return oper;
    }

    static String operatorName(Operator oper) {
        if (oper == Operator.UNRECOGNIZED) {
            SdkLog.error(TAG, STRINGS[45] + oper + STRINGS[44]);
        }

        return oper.toString();
    }

    /**
     * Returns the evaluation type for a given operator.  The type
     * can be used to decide how to interpret the {@code value} field,
     * for example.
     *
     * @param operator the enumerated value for the operator whose type
     *        is to be determined.
     */
    static ExpressionType typeFor(Operator operator) {
        if (typeByOperator.containsKey(operator)) {
            return typeByOperator.get(operator);
        } else {
            SdkLog.error(TAG, STRINGS[13] + operator + STRINGS[12]);
            // Features of this type always evaluate to null.
        }
        return ExpressionType.UNSUPPORTED;
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
