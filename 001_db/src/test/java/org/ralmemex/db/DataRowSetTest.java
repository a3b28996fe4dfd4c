/*
 * Checks how a DataRowSet tracks its status as columns are set, with values converted through
 * DataConverterInterceptor. A row built from existing values starts as Init and turns Modify only
 * when a converted value differs from the one it holds. reset brings it back to Init, and a row
 * built from a column count starts as Add and stays that way.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.ralmemex.db.object.DataConverterInterceptor;
import org.ralmemex.db.object.DataRowSet;
import org.ralmemex.db.object.DataRowSetProxy;
import org.ralmemex.db.object.DataRowStatus;
import org.ralmemex.db.type.descriptor.java.JavaType;

/**
 * J10: editable rows keep their status, converting values through the project's converter.
 */
class DataRowSetTest {

    private static final JavaType STRING = new JavaType(String.class);

    private static final JavaType INTEGER = new JavaType(Integer.class);

    @Test
    void statusFollowsChanges() {
        DataRowSet row = DataRowSetProxy.getRowSet(new Object[]{"a", 1}, DataConverterInterceptor.INSTANCE);
        assertThat(row.getStatus()).isEqualTo(DataRowStatus.Init);

        // "a" and "1" equal the original values once converted to String and Integer, so the
        // status stays Init and column 2 reads back as the Integer 1.
        row.setColumnValue(1, STRING, "a");
        row.setColumnValue(2, INTEGER, "1");
        assertThat(row.getStatus()).isEqualTo(DataRowStatus.Init);
        assertThat(row.getColumnValue(2)).isEqualTo(1);

        row.setColumnValue(2, INTEGER, "2");
        assertThat(row.getStatus()).isEqualTo(DataRowStatus.Modify);
        assertThat(row.getColumnValue(2)).isEqualTo(2);

        // After reset, the value 2 counts as unchanged, so setting 2 again leaves the status Init.
        row.reset();
        assertThat(row.getStatus()).isEqualTo(DataRowStatus.Init);
        row.setColumnValue(2, INTEGER, 2);
        assertThat(row.getStatus()).isEqualTo(DataRowStatus.Init);
    }

    @Test
    void newRowStaysAdded() {
        DataRowSet row = DataRowSetProxy.getRowSet(2, DataConverterInterceptor.INSTANCE);
        assertThat(row.getStatus()).isEqualTo(DataRowStatus.Add);
        // The Integer 5 is converted to the String "5" for a String column, and a new row keeps
        // Add whatever is set.
        row.setColumnValue(1, STRING, 5);
        assertThat(row.getStatus()).isEqualTo(DataRowStatus.Add);
        assertThat(row.getColumnValue(1)).isEqualTo("5");
    }
}
