package com.cyvorio.mobileserver.data;

import java.util.ArrayList;

/**
 * The options of one lookup category, as OnLookupOptionsChangedV2 hands them on.
 */
public class MBLookupOptions extends ArrayList<MBLookupOption>
{
}
