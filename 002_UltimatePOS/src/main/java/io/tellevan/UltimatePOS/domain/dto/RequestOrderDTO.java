/*
 * Extends OperationDTO with a place name and a creation timestamp, both null until set.
 */
package io.tellevan.UltimatePOS.domain.dto;

import java.time.LocalDateTime;

public class RequestOrderDTO extends OperationDTO {

    private String placeName;
    private LocalDateTime createOn;

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

	 /**
	  * The property is named createOn, so anything that maps by property name must use that
	  * spelling.
	  */
	 public LocalDateTime getCreateOn() {
		return createOn;
	}

	public void setCreateOn(LocalDateTime createOn) {
		this.createOn = createOn;
	}
}
