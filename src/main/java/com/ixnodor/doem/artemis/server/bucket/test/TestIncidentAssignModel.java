/*
 * Test message model carrying only an identity, with Lombok-generated accessors and constructors;
 * getHashColumns returns that identity as the single hash column.
 */
package com.ixnodor.doem.artemis.server.bucket.test;

import com.ixnodor.doem.artemis.bucket.BaseModel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TestIncidentAssignModel implements BaseModel, Serializable {

	private static final long serialVersionUID = -6894435305104438313L;

	private String identity;

	@Override
	public String[] getHashColumns() {
		return new String[] { identity };
	}

}
