/*
 * Keeps one static, process-wide map from media id to an index; an unknown id returns -1.
 */
package sia.filetransfer.pcserver.http;

import java.util.HashMap;
import java.util.Map;

public class IndexRegistry {
	private static Map<String,Integer> indices=new HashMap<String, Integer>();

	public static int getIndex(String mediaId) {
		Integer index=indices.get(mediaId);
		return index==null?-1:index;
	}

	public static void clearIndices() {
		indices.clear();
	}


}
