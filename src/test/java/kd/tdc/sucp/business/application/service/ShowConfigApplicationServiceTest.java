/*
 * Tests ShowConfigApplicationService on rows stored through the SucpTestBase save helper.
 * selectConfig must return the preset config over the custom one, and selectDismissinfo must pick
 * the departure row of the requested employee. getAssessment must return an employee's yearly
 * results as dateTime and score maps. The assertions show it keeps only rows with rangetype 40,
 * takes the newest N by start date, and lists them oldest first.
 */
package kd.tdc.sucp.business.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.sucp.business.SucpTestBase;

public class ShowConfigApplicationServiceTest extends SucpTestBase {

    /**
     * Stores one performance result dated January 1 of the given year, which is why dateTime in
     * the getAssessment output reads as that plain year.
     */
    private static void performance(DynamicObject emp, int year, String score, String rangetype) {
        save("tdcs_performance", "employee", id(emp), "check_startdate", new GregorianCalendar(year, 0, 1).getTime(),
                "score", new BigDecimal(score), "rangetype", rangetype);
    }

    @Test
    public void configDepartureAnalysisAndLatestYearlyResults() {
        ShowConfigApplicationService service = ShowConfigApplicationService.getInstance();
        save("sucp_showconfig", "name", "自定义", "issyspreset", "0");
        DynamicObject config = save("sucp_showconfig", "name", "系统预置", "issyspreset", "1");
        assertEquals(id(config), service.selectConfig().getLong("id"));

        DynamicObject emp = save("hrpi_employee", "name", "张三");
        DynamicObject other = save("hrpi_employee", "name", "李四");
        save("sucp_departinfo", "employee", id(other), "influence", "低");
        // The other employee's departure row is saved first, so the lookup must filter by employee
        // id rather than take any row.
        save("sucp_departinfo", "employee", id(emp), "influence", "高");
        assertEquals("高", service.selectDismissinfo(id(emp)).getString("influence"));

        performance(emp, 2021, "80.00", "40");
        performance(emp, 2023, "100.00", "40");
        performance(emp, 2022, "85.50", "40");
        performance(emp, 2024, "90", "10");
        performance(other, 2024, "70", "40");
        // A result with rangetype 40 but no check_startdate.
        save("tdcs_performance", "employee", id(emp), "score", new BigDecimal("60"), "rangetype", "40");
        // With N of 2, the 2024 row drops out for its rangetype 10 and the 2024 row of other
        // belongs to someone else. That leaves 2023 and 2022, returned oldest first. Scores come
        // back as 85.5 and 100 for the stored 85.50 and 100.00.
        assertEquals("[{2022=85.5}, {2023=100}]", service.getAssessment(id(emp), 2).stream()
                .map(m -> "{" + m.get("dateTime") + "=" + m.get("score") + "}").collect(Collectors.toList()).toString());
        // a result without start date counts as the oldest and has an empty year
        assertEquals("[, 2021, 2022, 2023]", service.getAssessment(id(emp), 5).stream().map(m -> m.get("dateTime")).collect(Collectors.toList()).toString());
        // A null employee id yields an empty list.
        assertTrue(service.getAssessment(null, 2).isEmpty());
    }
}
