package com.ca.CACloudPluginInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * An object's metadata, name to value.
 */
public class JMetaDataList
{
	public Map<String, Object> metaDataList = new HashMap<String, Object>();
}
