/*
 * Runs real mapped statements through MyBatis on an in-memory H2 database to check what
 * CryptoPlugin does around them: encrypting @CryptoData fields on the way in, decrypting them on
 * the way out, numbering rows and applying Page's bounds. The factory and table are built once;
 * each test opens an auto-commit session and empties the table first, so tests never see each
 * other's rows. rawColumn reads through plain JDBC, bypassing the plugin, to see what is really
 * stored.
 */
package kr.branezo.web.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.miemiedev.mybatis.paginator.domain.PageList;
import com.github.miemiedev.mybatis.paginator.domain.Paginator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kr.branezo.web.TestSupport;
import kr.branezo.web.constants.DBConst;
import kr.branezo.web.dao.mybatis.plugin.CryptoPlugin;
import kr.branezo.web.exception.BizException;
import kr.branezo.web.model.Page;
import kr.branezo.web.model.PageNaviImpl;
import kr.branezo.web.model.ResponseList;
import kr.branezo.web.util.EncodeUtil;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * MyBatis over H2 with CryptoPlugin registered in mybatis-config.xml.
 */
class DataJobsTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the table created below lasts until the JVM exits.
	 */
	private static final String URL = "jdbc:h2:mem:data;DB_CLOSE_DELAY=-1";
	private static SqlSessionFactory factory;
	private SqlSession session;

	@BeforeAll
	static void setUpDatabase() throws Exception {
		TestSupport.initSystemProperties();
		factory = new SqlSessionFactoryBuilder().build(Resources.getResourceAsStream("mybatis/mybatis-config.xml"));
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
			s.execute("create table users (id int primary key, name varchar(200), email varchar(200), age int)");
		}
	}

	@BeforeEach
	void openSession() {
		session = factory.openSession(true);
		// Emptied before each test so inserts with fixed ids do not collide with rows from earlier
		// tests.
		session.delete("user.deleteAll");
	}

	@AfterEach
	void closeSession() {
		session.close();
	}

	private void insertSeven() {
		for (int i = 0; i < 7; i++) {
			// Seven rows with ids 1 to 7 and ages 20 to 26, so user3 has age 23; the paging
			// assertions below rely on these values.
			session.insert("user.insert", new User(i + 1, "user" + i, "u" + i + "@x.kr", 20 + i));
		}
	}

	private String rawColumn(String column, int id) throws Exception {
		// A separate connection outside MyBatis returns the stored text untouched by the plugin.
		try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select " + column + " from users where id = " + id)) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void cryptoDataFieldsAreStoredEncryptedAndReadDecrypted() throws Exception {
		User kim = new User(1, "Kim", "kim@x.kr", 30);
		session.insert("user.insert", kim);
		// The plugin encrypts for the insert and restores the plaintext on the caller's bean
		// afterwards.
		assertEquals("Kim", kim.getName());
		assertEquals("kim@x.kr", kim.getEmail());

		String stored = rawColumn("name", 1);
		assertNotNull(stored);
		assertFalse(stored.contains("Kim"));

		User read = session.<User>selectList("user.list").get(0);
		assertEquals("Kim", read.getName());
		assertEquals("kim@x.kr", read.getEmail());
		// the session cache must not hand the same rows back to be decrypted twice
		assertEquals("kim@x.kr", session.<User>selectList("user.list").get(0).getEmail());

		// the parameter bean is encrypted for the where clause and plain again afterwards
		User probe = new User(null, null, "kim@x.kr", 0);
		// Matching an encrypted column against an encrypted parameter only works if encrypting the
		// same value gives the same stored text.
		assertEquals("Kim", session.<User>selectOne("user.byEmail", probe).getName());
		assertEquals("kim@x.kr", probe.getEmail());

		kim.setName("Kim2");
		session.update("user.update", kim);
		assertEquals("Kim2", kim.getName());
		assertEquals("Kim2", session.<User>selectList("user.list").get(0).getName());

		User duplicate = new User(1, "Dup", "dup@x.kr", 1);
		// Id 1 already exists; even though the statement fails, the bean's fields come back as
		// plaintext.
		assertThrows(PersistenceException.class, () -> session.insert("user.insert", duplicate));
		assertEquals("Dup", duplicate.getName());
		assertEquals("dup@x.kr", duplicate.getEmail());

		session.insert("user.insert", new User(2, "Lee", null, 20));
		assertNull(rawColumn("email", 2));
		assertNull(session.<User>selectOne("user.byEmail", new User(null, null, "nobody", 0)));
	}

	@Test
	void secondLevelCacheHandsOutDecryptedRows() {
		session.insert("user.insert", new User(1, "Kim", "kim@x.kr", 30));
		assertEquals("Kim", session.<User>selectList("cachedUser.list").get(0).getName());
		// MyBatis moves query results into the second-level cache on commit, so the other
		// session's reads come from that cache; reading twice checks the cached rows are not
		// decrypted again.
		session.commit();
		try (SqlSession other = factory.openSession(true)) {
			assertEquals("kim@x.kr", other.<User>selectList("cachedUser.list").get(0).getEmail());
			assertEquals("kim@x.kr", other.<User>selectList("cachedUser.list").get(0).getEmail());
		}
	}

	@Test
	void plainParametersAndMapRowsPassThePlugin() {
		insertSeven();
		// An Integer parameter and Map rows carry no @CryptoData fields, and the plugin must let
		// them through rather than fail.
		assertNotNull(session.selectOne("user.nameById", 3));
		List<Map<String, Object>> rows = session.selectList("user.maps", Collections.singletonMap("age", 24));
		assertEquals(2, rows.size());
	}

	@Test
	void pageGivesAPageListWithPaginatorAndRowNumbers() {
		insertSeven();
		Page page = new Page();
		page.setPage(2);
		// The rows below come out by age descending, so the malformed second entry does not
		// disturb the order.
		page.setOrders("age.desc,b;drop");
		assertEquals(3, page.getLimit());

		// Worked numbers: 7 rows, limit 3 and page 2 give offset 3, so from ages 26 down to 20 the
		// fourth to sixth rows come back, starting at age 23, with 3 pages in all and row numbers
		// 4 to 6.
		List<User> list = session.selectList("user.list", null, page.getPageBounds());
		assertTrue(list instanceof PageList);
		Paginator paginator = ((PageList<User>) list).getPaginator();
		assertEquals(7, paginator.getTotalCount());
		assertEquals(2, paginator.getPage());
		assertEquals(3, paginator.getTotalPages());
		assertEquals(3, list.size());
		assertEquals(23, list.get(0).getAge());
		assertEquals("user3", list.get(0).getName());
		assertEquals(Long.valueOf(4), list.get(0).getRn());
		assertEquals(Long.valueOf(6), list.get(2).getRn());
		// The plugin belongs to the static factory and is shared by all tests, so the flag is
		// reset in finally or later tests would get descending numbers.
		CryptoPlugin plugin = (CryptoPlugin) factory.getConfiguration().getInterceptors().get(0);
		plugin.setRowNumberAsc(false);
		try {
			// Descending numbers count down from the total: 7 minus offset 3 minus index 2 gives
			// 2, and the first unpaged row gets 7.
			assertEquals(Long.valueOf(2), session.<User>selectList("user.list", null, page.getPageBounds()).get(2).getRn());
			assertEquals(Long.valueOf(7), session.<User>selectList("user.list").get(0).getRn());
		} finally {
			plugin.setRowNumberAsc(true);
		}

		ResponseList<User> response = new ResponseList<User>();
		response.setList(list);
		assertEquals(paginator, response.getData().get("paging"));
		assertEquals(7, response.getTotalCount());

		// Page 2 of 3: the current page is marked on with a void link, the other pages call
		// goPage, and the last link goes to page 3. A plain ArrayList has no paginator and is
		// refused.
		String html = new PageNaviImpl().getPagingHtml(list);
		assertTrue(html.startsWith("<div class='page_box'><a href='javascript:goPage(1);' page='1'>"), html);
		assertTrue(html.contains("<a href='javascript:void(0);' class='on' page='2'>2</a>"), html);
		assertTrue(html.contains("javascript:goPage(3);' page='3'>3</a>"), html);
		assertTrue(html.endsWith("<a href='javascript:goPage(3);' page='3'>마지막</a></div>"), html);
		assertThrows(BizException.class, () -> new PageNaviImpl().getPagingHtml(new ArrayList<User>()));
	}

	@Test
	void excelPageIsUnboundedAndSetUpFromTheServletPath() {
		insertSeven();
		Page page = new Page();
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The extension is matched regardless of case, and setup also records the template name.
		request.setServletPath("/users.XLSX");
		page.setup(request, "users");
		assertTrue(page.isExcel());
		assertEquals("users", page.getTemplate());
		page.setOrders("age");

		// An Excel page is unbounded, so all seven rows come back, numbered 1 to 7.
		List<User> all = session.selectList("user.list", null, page.getPageBounds());
		assertEquals(7, all.size());
		assertEquals(Long.valueOf(7), all.get(6).getRn());

		request.setServletPath("/users.json");
		page.setup(request, "users");
		assertFalse(page.isExcel());
	}

	@Test
	void pagingResultHandlerKeepsWhatTheFunctionReturnsUntilNull() {
		insertSeven();
		Page page = new Page();
		page.setLimit(10);
		page.setOrders("age");
		List<String> seen = new ArrayList<>();
		PagingResultHandler<User> handler = new PagingResultHandler<User>(u -> {
			seen.add(u.getName());
			// Ascending by age, rows are kept while age is under 23; user3 gets null, which ends
			// the run, so the function saw four rows and kept three, while the paginator still
			// counts all 7.
			return u.getAge() < 23 ? u : null;
		});
		session.select("user.list", null, page.getPageBounds(), handler);
		assertEquals(4, seen.size());
		assertEquals("user0", seen.get(0));
		List<User> result = handler.getResult();
		assertEquals(3, result.size());
		assertEquals(7, ((PageList<User>) result).getPaginator().getTotalCount());

		page.setExcel(true);
		seen.clear();
		// In Excel mode the function is never called and every raw row is kept, seven in all.
		PagingResultHandler<User> excel = new PagingResultHandler<User>(u -> {
			seen.add(u.getName());
			return null;
		});
		session.select("user.list", null, page.getPageBounds(), excel);
		assertTrue(excel.isExcel());
		assertTrue(seen.isEmpty());
		assertEquals(7, excel.getResult().size());
		assertEquals("user6", excel.getResult().get(6).getName());
	}

	@Test
	void batchResultHandlerDeliversChunksAndTheRestOnFlush() {
		insertSeven();
		Page page = new Page();
		page.setLimit(10);
		page.setOrders("age");
		List<List<String>> batches = new ArrayList<>();
		// Chunks of 3 over 7 rows: two full chunks go out during the select, user0 to user2 and
		// user3 to user5, and the leftover user6 only on flush().
		BatchResultHandler<User> handler = new BatchResultHandler<User>(3, u -> u, list -> {
			List<String> names = new ArrayList<>();
			list.forEach(u -> names.add(u.getName()));
			batches.add(names);
		});
		session.select("user.list", null, page.getPageBounds(), handler);
		assertEquals(2, batches.size());
		assertEquals("user3", batches.get(1).get(0));
		handler.flush();
		assertEquals(3, batches.size());
		assertEquals(Collections.singletonList("user6"), batches.get(2));
	}

	@Test
	void excelSectionIsKeptForUnboundedQueriesAndDroppedForPagedOnes() {
		insertSeven();
		Page page = new Page();
		page.setExcel(true);
		// The Excel page keeps the statement's Excel-only section, which here adds the email
		// column.
		List<User> excel = session.selectList("user.excel", null, page.getPageBounds());
		assertEquals(7, excel.size());
		assertEquals("u0@x.kr", excel.get(0).getEmail());

		page.setExcel(false);
		// A Page with no limit set returns 3 rows here and drops the Excel section: email is null,
		// while name and the total of 7 remain.
		List<User> paged = session.selectList("user.excel", null, page.getPageBounds());
		assertEquals(3, paged.size());
		assertNull(paged.get(0).getEmail());
		assertEquals("user0", paged.get(0).getName());
		assertEquals(7, ((PageList<User>) paged).getPaginator().getTotalCount());
	}

	@Test
	void encodeForSqlEscapesPerDatabaseType() {
		assertEquals("O''Brien", EncodeUtil.encodeForSql(DBConst.Oracle, "O'Brien"));
		assertEquals("O''Brien", EncodeUtil.encodeForSql(DBConst.Tibero, "O'Brien"));
		assertEquals("O''Brien", EncodeUtil.encodeForSql(DBConst.SQLServer, "O'Brien"));
		assertEquals("O''Brien", EncodeUtil.encodeForSql(DBConst.DB2, "O'Brien"));
		// MySQL escapes both the quote and the backslash with a backslash, while the types above
		// double the quote.
		assertEquals("O\\'Brien\\\\", EncodeUtil.encodeForSql(DBConst.MySQL, "O'Brien\\"));
		for (DBConst db : new DBConst[] { DBConst.PostgreSQL, DBConst.H2, DBConst.HSQL, DBConst.Sybase, DBConst.SQLServer2005 }) {
			// These types have no escaping rule here and are refused with BizException.
			assertThrows(BizException.class, () -> EncodeUtil.encodeForSql(db, "x"));
		}
		// the type comes from jdbc.main.database
		assertEquals("O''Brien", EncodeUtil.encodeForSql("main", "O'Brien"));
		assertThrows(BizException.class, () -> EncodeUtil.encodeForSql("other", "x"));
	}
}
