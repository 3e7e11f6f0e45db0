/*
 * Builds a template section from a server SOAP node. It reads the id, template id and name, then
 * walks the field nodes under "campos" and splits them into FieldGroups. Consecutive fields with
 * line number -1 form a plain group, and consecutive fields with a line of 0 or more form a grid
 * group whose maximum repetitions is the highest line plus 1. Each group is sorted before it is
 * added to the list. SectionSorter orders sections by id.
 */
package com.welrotix.form.model;

import app.util.SoapValueParser;

import com.welrotix.utilities.SystemUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import org.ksoap2.serialization.SoapObject;

public class Section implements Serializable{
	private static final long serialVersionUID = 3742459389122577057L;
	private static final String TAG = Section.class.getSimpleName();
	public static final String DATA_ID = "idSeccion";
	public static final String DATA_NAME = "nombreSeccion";
	public static final String DATA_DEFINITION = "campos";
	public static final String DATA_TEMPLATE_ID = "idPlantilla";
	public static final String TABLE = "Section";


	private long id;
	private long templateId;
	private String name;
	private ArrayList<FieldGroup> fieldGroups;

	/**
	 * Permite crear una sección a partir de una respuesta del servidor con la definición de los
	 * campos.
	 * @param src Es la respuesta del servidor.
	 */
	public Section(SoapObject src) {
		id = SoapValueParser.getLongProperty(src, DATA_ID);
		templateId = SoapValueParser.getLongProperty(src, DATA_TEMPLATE_ID);
		name = SoapValueParser.getStringProperty(src, DATA_NAME);
		try {
			fieldGroups = new ArrayList<FieldGroup>();
			// If "campos" is missing or not a SoapObject, the exception is logged and fieldGroups
			// stays an empty list.
			SoapObject fieldsNode = (SoapObject) src.getProperty(DATA_DEFINITION);
			int fieldCount = fieldsNode.getPropertyCount();
			// groupId numbers groups from 1. groupLine is -1 for a plain group; otherwise it holds
			// the highest line seen so far in the current grid group.
			FieldGroup fieldGroup = null;
			int groupId = 1;
			int groupLine = -1;
			for (int i = 0; i < fieldCount; i++) {
				SoapObject fieldNode = (SoapObject) fieldsNode.getProperty(i);
				Field field = new Field(fieldNode);
				int fieldLine = field.getLineNumber();

				// The first field opens group 1 and sets the starting line.
				if (fieldGroup == null) {
					fieldGroup = new FieldGroup(groupId, id);
					groupLine = fieldLine;
				}

				// Si se pasa de un campo normal a uno de grilla o al revés, crear nuevo grupo
				boolean newGroup = (groupLine == -1 && fieldLine > -1) ||
						(groupLine > -1 && fieldLine == -1);

				// Crossing between plain and grid closes the current group and opens the next one
				// with groupLine reset to -1. The check below then raises groupLine again for a
				// grid field.
				if (newGroup) {
					fieldGroup.sortFields();
					fieldGroups.add(fieldGroup);
					groupId++;
					fieldGroup = new FieldGroup(groupId, id);
					groupLine = -1;
				}

				if (groupLine < fieldLine) {
					groupLine = fieldLine;
				}
				fieldGroup.addField(field);

				// Si el grupo es de grilla, actualizar el máximo de repeticiones
				if (groupLine > -1) {
					fieldGroup.setMaxRepetitions(groupLine + 1);
				}
			}
			// The last open group is added after the loop; fieldGroup is null only when there were
			// no fields.
			if (fieldGroup != null) {
				fieldGroup.sortFields();
				fieldGroups.add(fieldGroup);
			}
		} catch (Exception e) {
			SystemUtils.Companion.logError(e);
		}
	}

	/**
	 * Creates an empty section with no name and no groups.
	 */
	public Section(long id, long templateId) {
		this.id = id;
		this.templateId = templateId;
		this.name = "";
		this.fieldGroups = new ArrayList<FieldGroup>();
	}

	public ArrayList<FieldGroup> getFieldGroups() {
		return fieldGroups;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getTemplateId() {
		return templateId;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Sorts sections in ascending id order, using the same overflow-free three-way comparison as
	 * the other sorters.
	 */
	public static class SectionSorter implements Comparator{

		@Override
		public int compare(Object o1, Object o2) {
			Section section1 = (Section)o1;
			Section section2 = (Section)o2;
			long id1 = section1.getId();
			long id2 = section2.getId();

			return (id1 < id2) ? -1 : ((id1 == id2) ? 0 : 1);
		}
	}
}
