/*
 * Carries one client event, with a nullable time, category and code, on top of DTO's key. The
 * static map starts empty and is one public HashMap shared by all code, so anything put into it is
 * seen everywhere.
 */
package dalveza.esp.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A client event: a category and a code within it, at a time in seconds since the epoch.
 */
public class Event extends DTO {

	private static final long serialVersionUID = 1L;

	/**
	 * The codes of each category whose stored events are culled by their culling preference.
	 * No category is defined yet, so nothing is culled.
	 */
	public static final Map<Integer, Set<Integer>> validCategoryCodeMap = new HashMap<Integer, Set<Integer>>();

	private Long time;
	private Integer category;
	private Integer code;

	public Event() {}

	public Long getTime() {
		return time;
	}
	public void setTime(Long time) {
		this.time = time;
	}

	public Integer getCategory() {
		return category;
	}
	public void setCategory(Integer category) {
		this.category = category;
	}

	public Integer getCode() {
		return code;
	}
	public void setCode(Integer code) {
		this.code = code;
	}
}
