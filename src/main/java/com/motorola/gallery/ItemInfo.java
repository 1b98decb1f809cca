package com.motorola.gallery;

class ItemInfo {  
    /**
     * Numeric string, parsed as int or long by ImageSearch.
     */
    String id;
    String name;
    /**
     * name space:GlobalConfig.ITEM_TAG or GlobalConfig.ITEM_FOLDER
     */ 
    int type;
}
