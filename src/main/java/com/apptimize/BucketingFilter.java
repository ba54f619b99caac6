/*
 * NodeFilter that computes the user's bucket for each variant from the unique id and the context.
 * It passes the variant on to the delegate only when a bucket is found. Visits to groups and
 * actions return true and do nothing. TAG is built once, in the static initializer.
 */
package com.apptimize;

class BucketingFilter extends NodeFilter {
    private static final String TAG;
    private final String context;
    private final String uniqueId;

    public BucketingFilter(String uniqueId, String context, NodeVisitor delegate) {
        super(delegate);
        // The field initializer below also sets null; both run before this constructor finishes.
        this.bucket = null;
        this.uniqueId = uniqueId;
        this.context = context;
    }

    private Integer bucket = null;

    @Override
    public boolean visit(VariantConfig variant) {
        // Saved here and restored in finally, so a nested or throwing visit leaves the earlier
        // bucket in place.
        Integer saved = this.bucket;
        try {
            this.bucket = variant.computeBucket(this.uniqueId, this.context);
            if (this.bucket == null) {
                SdkLog.debugForced(Labels.TAG, TAG);
                // A variant with no bucket is logged under TAG and reported as not visited.
                return false;
            }
            super.visit(variant);
            return true;
        } finally {
            this.bucket = saved;
        }
    }

    @Override
    public boolean visit(GroupNode group) {
        return true;
    }

    @Override
    public boolean visit(Action action) {
        return true;
    }

    static {
        char[] chars = "".toCharArray();
        int position = 0;
        // XOR each character with a five-value rolling key
        while (position < chars.length) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        // Interned once, when the class loads.
        TAG = new String(chars).intern();
    }
}
