/*
 * Holds one dining table's name, status, position, size, chair count and optional command as a
 * mutable bean, with one getter and setter per field and no validation.
 */
package io.tellevan.UltimatePOS.domain.dto.DinningTable;

import io.tellevan.UltimatePOS.domain.DinnigTableStatus;
import io.tellevan.UltimatePOS.domain.dto.Command.CommandForDinningTableDTO;

import java.util.UUID;

/**
 * A dining table as drawn on its area. command is set only for occupied or sent tables.
 */
public class DinningTableDTO {

	private UUID uuid;
	private String name;
	private DinnigTableStatus status;
	/**
	 * Position and size are primitive doubles. A table whose values were never set reads as size
	 * 0.0 at the origin (0.0, 0.0), not as null.
	 */
	private double coordinateX;
	private double coordinateY;
	private double size;
	/**
	 * Primitive int, so an unset chair count reads as 0.
	 */
	private int numOfChairs;
	/**
	 * Stays null unless a command is set, so readers must check it for null before use.
	 */
	private CommandForDinningTableDTO command;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DinnigTableStatus getStatus() {
		return status;
	}

	public void setStatus(DinnigTableStatus status) {
		this.status = status;
	}

	public double getCoordinateX() {
		return coordinateX;
	}

	public void setCoordinateX(double coordinateX) {
		this.coordinateX = coordinateX;
	}

	public double getCoordinateY() {
		return coordinateY;
	}

	public void setCoordinateY(double coordinateY) {
		this.coordinateY = coordinateY;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public int getNumOfChairs() {
		return numOfChairs;
	}

	public void setNumOfChairs(int numOfChairs) {
		this.numOfChairs = numOfChairs;
	}

	public CommandForDinningTableDTO getCommand() {
		return command;
	}

	public void setCommand(CommandForDinningTableDTO command) {
		this.command = command;
	}
}
