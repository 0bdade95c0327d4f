/*
 * Parses one vignette category from a Safe.Hash: its id, a display name passed through space
 * merging, and its vignette types. Each type is built from a nested hash and indexed by its own id
 * for lookup through getType.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class VignetteCategory {

    public String getId() { return mId; }

    public String getName() { return mName; }

    public IndexedList<Type> getTypes() {return mTypes;}
    // Returns null when the category hash carried no types array, since mTypes then stays null.
    public Type getType(String id) {
        if (mTypes == null) {
            return null;
        }
        return mTypes.get(id);
    }

    public static final String KEY_ID       = "category";
    public static final String KEY_NAME     = "name";

    public static final String KEY_TYPES     = "types";

    @Deprecated
    public void _setId(String id) {mId = id;}

    /*-- data --*/
    private String mId;
    private String mName;

    // Null, not empty, when no types array was present.
    private IndexedList<Type> mTypes;

    public VignetteCategory(Safe.Hash data) {
        mId = data.R(KEY_ID             , String.class);
        mName = data.R(KEY_NAME         , String.class);

        Safe.Array typeVals = data.R(KEY_TYPES, Safe.Array.class);
        if (typeVals != null) {
            mTypes = new IndexedList<Type>();

            Safe.Hash typeOne;
            Type loadedType;
            for(Object valOne: typeVals) {
                // Entries that are not hashes are logged and skipped, so one bad element does not
                // drop the whole category.
                if ((typeOne = Safe.cast(valOne, Safe.Hash.class)) == null) {
                    EpayLog.error(EpayLog.Head.ACTION, "null type in safe.cast in vignette category - %s", valOne);
                    continue;
                }

                loadedType = new Type(typeOne);
                // Each type is keyed by the id read from its own hash.
                mTypes.add(loadedType.mId, loadedType);
            }
        }

        // The name is normalised after the types are loaded; a null name read from the hash is
        // passed to mergeSpaces as is.
        mName = Common.Formatting.mergeSpaces(mName);
    }

    /*--public -- api*/
    public final static class Type {

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public int getPrice() {
            return mPrice;
        }

        public static final String KEY_ID       = "type";
        public static final String KEY_NAME     = "name";
        public static final String KEY_PRICE	= "price";

        /*-- data --*/
        private String mId;
        private String mName;

        private int mPrice;

        /**
         * Only the enclosing category creates types. A missing price falls back to 0, and the name
         * gets the same space merging as the category.
         */
        private Type(Safe.Hash data)
        {
            mId = data.R(KEY_ID             , String.class);
            mName = data.R(KEY_NAME         , String.class);
            mPrice = data.P(KEY_PRICE       , Integer.class, 0);

            mName = Common.Formatting.mergeSpaces(mName);
        }
    }
}
