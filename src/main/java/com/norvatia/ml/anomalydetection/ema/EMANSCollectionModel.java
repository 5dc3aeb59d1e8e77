/*
 * Serializable map of non-seasonal models keyed by a string id, where a null id is filed under the
 * key "Model".
 */
package com.norvatia.ml.anomalydetection.ema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EMANSCollectionModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so getModel returns null for an id never set; setModel with an existing id
	 * replaces that model.
	 */
	private Map<String, EMANonSeasonModel> modelMap = new HashMap<String, EMANonSeasonModel>();

	public Map<String, EMANonSeasonModel> getModelMap() {
		return modelMap;
	}

	public void setModelMap(Map<String, EMANonSeasonModel> modelMap) {
		this.modelMap = modelMap;
	}

	/**
	 * A null uuid reads the model stored under "Model".
	 */
	public EMANonSeasonModel getModel(String uuid) {
		if (uuid == null)
			return modelMap.get("Model");
		else
			return modelMap.get(uuid);
	}

	public void setModel(String uuid, EMANonSeasonModel model) {
		if (uuid == null)
			modelMap.put("Model", model);
		else
			modelMap.put(uuid, model);
	}
}
