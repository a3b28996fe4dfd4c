/*
 * Checks that XML table definitions are read into DefinitionService, and that malformed table XML
 * is rejected with exact CattleException messages. The first test reads definitions through a
 * Spring context from DbTestSupport.runner(). It shows that table and column lookups ignore case,
 * while getTableNames keeps each name as spelled. The second feeds short XML snippets straight to
 * FileTableDefinition.from through assertError, with no file loading. The third writes two files
 * declaring the same table into a temporary classpath root and expects DefinitionService
 * construction to fail.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralmemex.db.definition.model.ColumnDefinition;
import org.ralmemex.db.definition.model.IndexDefinition;
import org.ralmemex.db.definition.model.PrimaryKeyType;
import org.ralmemex.db.definition.model.TableDefinition;
import org.ralmemex.db.definition.parser.file.FileTableDefinition;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.services.DefinitionService;
import org.ralmemex.db.type.UserDataTypes;
import org.ralmemex.exception.CattleException;
import org.ralmemex.utils.auxiliary.Dom4jUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.env.MockEnvironment;

/**
 * J5: table definitions from meta/data/*.xml, and their error messages.
 */
class TableDefinitionTest {

    @Test
    void tableFilesReadIntoDefinitions() {
        // Default profile. The exact-name assertion below requires that only two tables are
        // defined under meta/data.
        DbTestSupport.runner().run(context -> {
            DefinitionService definitionService = context.getBean(DefinitionService.class);
            // Names come back as spelled ("T_USER", "t_order"), yet the lookups below use the
            // other case, so lookup must ignore case.
            assertThat(definitionService.getTableNames()).containsExactlyInAnyOrder("T_USER", "t_order");
            assertThat(definitionService.existTable("t_user")).isTrue();

            TableDefinition user = definitionService.getTable("t_user");
            assertThat(user.getComment()).isEqualTo("用户");
            assertThat(user.getPrimaryKeyType()).isEqualTo(PrimaryKeyType.UUID);
            // Columns are also fetched in mixed case ("name", "AMOUNT", "AGE") from the same
            // table.
            ColumnDefinition name = user.getColumn("name");
            assertThat(name.getType()).isEqualTo(UserDataTypes.String);
            assertThat(name.getLength()).isEqualTo(50);
            assertThat(name.isAllowNull()).isFalse();
            assertThat(name.getComment()).isEqualTo("姓名");
            assertThat(user.getColumn("AMOUNT").getScale()).isEqualTo(2);
            assertThat(user.getColumn("AGE").isAllowNull()).isTrue();

            // Indexes are expected in declaration order: index 0 is unique, and index 1 is a plain
            // two-column index.
            IndexDefinition unique = user.getIndexes().get(0);
            assertThat(unique.isUnique()).isTrue();
            IndexDefinition pair = user.getIndexes().get(1);
            assertThat(pair.isUnique()).isFalse();
            // Renders each index column as "name order" and expects NAME descending then AGE
            // ascending, so column order inside an index is kept.
            assertThat(pair.getColumns()).extracting(c -> c.getColumnName() + " " + c.getOrder())
                    .containsExactly("NAME desc", "AGE asc");
            // "T_ORDER" finds the table declared as "t_order".
            assertThat(definitionService.getTable("T_ORDER").getPrimaryKeyType()).isEqualTo(PrimaryKeyType.AutoIncrement);
        });
        // With profile "extra", T_EXTRA must also be present; contains() does not care about the
        // other tables.
        DbTestSupport.runner().withPropertyValues("spring.profiles.active=extra").run(context ->
                assertThat(context.getBean(DefinitionService.class).getTableNames()).contains("T_EXTRA"));
    }

    @Test
    void definitionErrors() {
        // The Dialect bean is needed because from() takes one; the 'select' case below expects the
        // database reserved-name message.
        DbTestSupport.runner().run(context -> {
            Dialect dialect = context.getBean(Dialect.class);
            // Table element without a name attribute.
            assertError(dialect, "<Table><Columns><Column name='A' type='String'/></Columns></Table>",
                    "数据定义文件'f.xml'的表名为空");
            // Column without a type attribute.
            assertError(dialect, "<Table name='T'><Columns><Column name='A'/></Columns></Table>",
                    "数据定义文件'f.xml',数据表名称'T'中字段'A'的数据类型为空");
            // 'string' is rejected while 'String' is accepted elsewhere, so type names are
            // case-sensitive.
            assertError(dialect, "<Table name='T'><Columns><Column name='A' type='string'/></Columns></Table>",
                    "数据定义文件'f.xml',数据表名称'T'中字段'A'的数据类型'string'无效");
            // 'Id' gets the plain reserved-name message, which is distinct from the database
            // reserved-word check used for 'select'.
            assertError(dialect, "<Table name='T'><Columns><Column name='Id' type='String'/></Columns></Table>",
                    "数据定义文件'f.xml',数据表名称'T'中字段名不能使用保留名'Id'");
            assertError(dialect, "<Table name='T'><Columns><Column name='select' type='String'/></Columns></Table>",
                    "数据定义文件'f.xml',数据表名称'T'中字段名不能使用数据库保留名'select'");
            assertError(dialect, "<Table name='T'><Columns/></Table>",
                    "数据定义文件'f.xml',数据表名称'T'中没有字段");
            // 'A' and 'a' collide. This message carries no file-name prefix, unlike the others.
            assertError(dialect, "<Table name='T'><Columns><Column name='A' type='String'/><Column name='a' type='Integer'/></Columns></Table>",
                    "数据表名称'T',已经存在字段名'a'");
            // Index columns use "column:order" form; 'up' is not an accepted order keyword.
            assertError(dialect, "<Table name='T'><Columns><Column name='A' type='String'/></Columns>"
                            + "<Indexes><Index columns='A:up'/></Indexes></Table>",
                    "数据定义文件'f.xml',数据表名称'T'的索引字段升降序关键字'up'无效");
            // ':desc' has an order but an empty column name.
            assertError(dialect, "<Table name='T'><Columns><Column name='A' type='String'/></Columns>"
                            + "<Indexes><Index columns=':desc'/></Indexes></Table>",
                    "数据定义文件'f.xml',数据表名称'T'的索引字段为空");
            // 'A' and 'a' in one index count as the same column.
            assertError(dialect, "<Table name='T'><Columns><Column name='A' type='String'/></Columns>"
                            + "<Indexes><Index columns='A,a:desc'/></Indexes></Table>",
                    "新增索引字段名'a',已经存在");
            // An index may only name columns declared in Columns.
            assertError(dialect, "<Table name='T'><Columns><Column name='A' type='String'/></Columns>"
                            + "<Indexes><Index columns='B'/></Indexes></Table>",
                    "数据表名称'T',不存在字段名'B'");
            // Two indexes over the same column clash, even though one is unique and descending.
            assertError(dialect, "<Table name='T'><Columns><Column name='A' type='String'/></Columns>"
                            + "<Indexes><Index columns='A'/><Index columns='A:desc' unique='true'/></Indexes></Table>",
                    "数据表名称'T',新增索引存在相同字段内容");
        });
    }

    @Test
    void duplicateTableAcrossFilesStops(@TempDir Path dir) throws Exception {
        // dir becomes a classpath root, so the files sit at the same meta/data path the service
        // scans.
        Path data = Files.createDirectories(dir.resolve("meta/data"));
        String table = "<Table name='T_DUP'><Columns><Column name='A' type='String'/></Columns></Table>";
        Files.writeString(data.resolve("a.xml"), table);
        // Only the case of the name differs between a.xml and b.xml, so the duplicate check
        // ignores case.
        Files.writeString(data.resolve("b.xml"), table.replace("T_DUP", "t_dup"));
        DbTestSupport.runner().run(context -> {
            // The null parent stops the loader from seeing the test's own classpath resources, so
            // only a.xml and b.xml are found. try-with-resources closes it afterwards.
            try (URLClassLoader classLoader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, null)) {
                // The service is built directly rather than taken from the context, because its
                // constructor is where loading and the duplicate check happen.
                assertThatThrownBy(() -> new DefinitionService(new MockEnvironment(),
                        new DefaultResourceLoader(classLoader), context.getBean(Dialect.class)))
                        .isInstanceOf(CattleException.class).hasMessageContaining("的数据表名'")
                        .hasMessageEndingWith("有重复");
            }
        });
    }

    /**
     * Parses the XML into a dom4j document and hands its root element to from() under the name
     * "f.xml", which is why most expected messages contain 'f.xml'. hasMessage needs an exact
     * match.
     */
    private static void assertError(Dialect dialect, String xml, String message) {
        // A fresh FileTableDefinition per call, so no case sees state left by another.
        FileTableDefinition table = new FileTableDefinition();
        assertThatThrownBy(() -> table.from(dialect, "f.xml", Dom4jUtils.getDocument(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getRootElement()))
                .isInstanceOf(CattleException.class).hasMessage(message);
    }
}
