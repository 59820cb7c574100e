/*
 * Plain bean that readList fills for each spreadsheet row and that the templates read as row.name
 * and row.count; the no-argument constructor and setters serve the reader, while the two-argument
 * constructor builds test items.
 */
package kr.branezo.web.excel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class Row {
	private String name;
	private int count;
	private LocalDate date;
	private LocalDateTime dateTime;
	private LocalTime time;

	public Row() {
	}

	public Row(String name, int count) {
		this.name = name;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

	public void setDateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
	}

	public LocalTime getTime() {
		return time;
	}

	public void setTime(LocalTime time) {
		this.time = time;
	}
}
