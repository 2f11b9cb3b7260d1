package tool.dao.util;

import java.io.Serializable;

/**
 * 表字段的结构信息
 */
public class ObjectProperty implements Serializable {
	private String remark;
	private String defaultValue;
	private int isNull;
	private String fieldname;
	private int type;
	private int size;
	private boolean pk;
	private boolean uni;
	private boolean fk;
	private String fkTable;
	private boolean virtual;

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setIsNull(int isNull) {
		this.isNull = isNull;
	}

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public void setUni(boolean uni) {
		this.uni = uni;
	}

	public boolean isFk() {
		return fk;
	}

	public void setFk(boolean fk) {
		this.fk = fk;
	}

	public String getFkTable() {
		return fkTable;
	}

	public void setFkTable(String fkTable) {
		this.fkTable = fkTable;
	}

	/**
	 * 虚拟字段不在表中，不参与查询
	 */
	public boolean isVirtual() {
		return virtual;
	}
}
