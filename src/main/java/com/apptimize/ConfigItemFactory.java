/*
 * Turns typed value sources into one-record config items. Each source becomes a GroupNode holding
 * the fields built by createFields, and createItem wraps that node with the spec's extras in an
 * ItemEntry. collectById and collectByKey both run createItem and store the result in maps the
 * caller supplies, skipping any source that yields no record. filterByKeys walks a rule set's
 * entries, builds fields for the requested keys and keeps the first field of each when it is a
 * ValueField. A null from createFields passes up through createRecord and createItem as the sign
 * that a source has no usable value.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigItemFactory {

    // Strings are stored XOR-encoded
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    /**
     * Stores the item under the source's id. When no item can be built, the map is left unchanged,
     * and a later spec with the same id replaces the earlier entry.
     */
    public static void collectById(ItemSpec itemSpec, Map<Long, ItemEntry> entriesById) {
        final long recordId = itemSpec.source.getId();
        final ItemEntry entry = createItem(itemSpec);

        if (entry == null) {
            return;
        }

        entriesById.put(recordId, entry);
    }

    /**
     * Indexes only the first field of the built record, and only if it is a ValueField. It uses
     * the field's own key rather than the spec key. A list source with no elements builds an empty
     * field list and is skipped here. Both maps receive the same key, so they stay in step.
     */
    public static void collectByKey(ItemSpec itemSpec, Map<String, ValueField> fieldsByKey, Map<String, Long> idsByKey) {
        final String key = itemSpec.key;
        final long recordId = itemSpec.source.getId();
        final ItemEntry entry = createItem(itemSpec);

        if (entry == null || entry.record.getFields().isEmpty()) {
            return;
        }

        final Field firstField = entry.record.getFields().get(0);

        if (firstField instanceof ValueField) {
            final ValueField field = (ValueField) firstField;
            fieldsByKey.put(field.getKey(), field);
            idsByKey.put(field.getKey(), recordId);
        }
    }

    /**
     * Returns null when the record cannot be built, so callers must check the result before using
     * it.
     */
    public static ItemEntry createItem(ItemSpec itemSpec) {
        final GroupNode record = createRecord(itemSpec.source, itemSpec.key);

        if (record == null) {
            return null;
        }

        return new ItemEntry(record, itemSpec.extras);
    }

    /**
     * The record name is the second decoded string with the id appended; for id 42 it is that
     * prefix followed by "42". Both type arguments at the end of the constructor call are
     * CONFIG_TYPE.
     */
    private static GroupNode createRecord(ValueSource value, String key) {
        final long recordId = value.getId();
        final String recordName = STRINGS[1] + String.valueOf(recordId);
        final List<Field> fields = createFields(value, key);

        if (fields == null) {
            return null;
        }

        return new GroupNode(ItemLists.EMPTY, ConfigSettings.DEFAULT, recordId, null, key, null, recordName, fields, null, CONFIG_TYPE, CONFIG_TYPE);
    }

    /**
     * Picks the field type from the runtime class of the source. Each scalar source gives a
     * one-element immutable list. A list source gives one ListItemField per converter across all
     * its elements, in order. Null string, integer or double values return null, and any other
     * source class throws IllegalArgumentException.
     */
    public static List<Field> createFields(ValueSource value, String key) {
        if (value instanceof BooleanValueSource) {
            final Boolean booleanValue = ((BooleanValueSource) value).getValue();

            return Collections.<Field>singletonList( new BooleanField(key, booleanValue, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
        } else if (value instanceof StringValueSource) {
            final String stringValue = ((StringValueSource) value).getValue();

            if (stringValue == null) {
                return null;
            }

            return Collections.<Field>singletonList( new StringField(key, stringValue, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
        } else if (value instanceof IntValueSource) {
            final Integer intValue = ((IntValueSource) value).getValue();

            if (intValue == null) {
                return null;
            }

            return Collections.<Field>singletonList( new IntegerField(key, intValue, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
        } else if (value instanceof DoubleValueSource) {
            final Double doubleValue = ((DoubleValueSource) value).getValue();

            if (doubleValue == null) {
                return null;
            }

            return Collections.<Field>singletonList( new DoubleField(key, doubleValue, false, ItemLists.EMPTY, ConfigSettings.DEFAULT));
        } else if (value instanceof ListValueSource) {
            final ListValueSource listValue = (ListValueSource) value;
            // Unlike the singleton lists above, this list is mutable; two elements with two
            // converters each yield four fields.
            final List<Field> fields = new ArrayList<Field>();

            for (ListElement listRecord : listValue.getValue()) {
                for (JsonConverter jsonConverter : listRecord.entries.converters) {
                    fields.add(new ListItemField(jsonConverter, ItemLists.EMPTY, ConfigSettings.DEFAULT));
                }
            }

            return fields;
        } else {
            throw new IllegalArgumentException(STRINGS[0]);
        }
    }

    /**
     * Type code passed twice to every record built by createRecord.
     */
    private final static int CONFIG_TYPE = 1;

    /**
     * Returns an empty map when the content is not a RuleList. It skips entries with a null
     * source, no fields, or a first field that is not a ValueField. Entries are matched on their
     * own key, but the result is keyed by the field's key, so when two entries resolve to the same
     * field key the later one wins.
     */
    public static Map<String, ValueField> filterByKeys(RuleSet rs, Set<String> keys) {
        final Map<String, ValueField> filtered = new HashMap<String, ValueField>();

        if (rs.getContent() instanceof RuleList) {
            final RuleList ruleList = (RuleList) rs.getContent();

            for (RuleEntry ruleEntry : ruleList.getEntries()){
                if (keys.contains(ruleEntry.getKey())) {
                    final ValueSource value = ruleEntry.getSource();

                    if (value != null) {
                        final List<Field> fields = createFields(value, ruleEntry.getKey());

                        // Null means the scalar value was missing; an empty list comes from a list
                        // source with no elements.
                        if (fields == null || fields.isEmpty()) continue;

                        final Field rawField = fields.get(0);

                        if (rawField == null || !(rawField instanceof ValueField)) continue;

                        final ValueField field = (ValueField) rawField;

                        filtered.put(field.getKey(), field);
                    }
                }
            }
        }

        return filtered;
    }

    /**
     * XORs each character with one of five fixed keys, chosen by the character's position modulo
     * 5, and interns the result. Applying it twice restores the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
