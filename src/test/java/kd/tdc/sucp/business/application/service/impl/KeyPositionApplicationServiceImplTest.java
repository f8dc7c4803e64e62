/*
 * Exercises the key-position application service against records built through the shared test
 * base. Each test stores entity rows as property/value pairs, calls one or more service methods,
 * and asserts on the ids, fields or strings that come back. Small helpers build the fixtures:
 * key-position targets, multi-basedata reference rows, unsaved edited records and id lists, so
 * that order and membership are compared in one assertion. All tests share one service instance
 * and the permission item constant. The last test changes the current user id part-way, so its
 * checks depend on running in the written order.
 */
package kd.tdc.sucp.business.application.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.common.enums.PositionTypeEnum;

public class KeyPositionApplicationServiceImplTest extends SucpTestBase {
    /**
     * Permission item id that is granted in the fixtures and expected back from
     * setPermCustomParam; the tests only compare it and never interpret it.
     */
    private static final String ITEM = "47150e89000000ac";
    private final IKeyPositionApplicationService svc = IKeyPositionApplicationService.getInstance();

    /**
     * Appends a new row and sets alternating name/value pairs on it, so row(rows, "name", "x",
     * "org", 5L) sets two properties. pv needs an even length: an odd count throws
     * ArrayIndexOutOfBoundsException at pv[i + 1], and a non-String name throws
     * ClassCastException.
     */
    private static DynamicObject row(DynamicObjectCollection rows, Object... pv) {
        DynamicObject row = rows.addNew();
        for (int i = 0; i < pv.length; i += 2) {
            row.set((String) pv[i], pv[i + 1]);
        }
        return row;
    }

    /**
     * Builds the value of a multi-basedata property: one row per reference, in argument order,
     * holding only its id under fbasedataid; duplicates are kept as separate rows.
     */
    private static DynamicObjectCollection mul(DynamicObject... refs) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Stream.of(refs).forEach(r -> row(rows, "fbasedataid", id(r)));
        return rows;
    }

    /**
     * Stores a key-position record that starts with iscurrentversion and enable set to "1". The
     * caller's pairs come after these defaults, and tests such as target("enable", "0") rely on
     * the later value taking effect.
     */
    private static DynamicObject target(Object... pv) {
        List<Object> all = new ArrayList<>(Arrays.asList("iscurrentversion", "1", "enable", "1"));
        all.addAll(Arrays.asList(pv));
        return save("sucp_sucptarget", all.toArray());
    }

    /**
     * Unsaved key-position record that carries only a boid, used as the record being saved or
     * submitted. Passing 0 excludes nothing, while passing a stored record's id makes the service
     * skip that record, which the queryKepPosWithNoGroup and existGroupDy tests check.
     */
    private static DynamicObject edited(long boid) {
        DynamicObject dy = new HRBaseServiceHelper("sucp_sucptarget").generateEmptyDynamicObject();
        dy.set("boid", boid);
        return dy;
    }

    /**
     * Keeps the argument order, so comparing two id lists checks both order and content.
     */
    private static List<Long> ids(DynamicObject... rows) {
        return Stream.of(rows).map(SucpTestBase::id).collect(Collectors.toList());
    }

    /**
     * Reads one long property from every row of the named collection, e.g. the fbasedataid of each
     * typemul row.
     */
    private static List<Long> refs(DynamicObject obj, String coll, String prop) {
        return obj.getDynamicObjectCollection(coll).stream().map(r -> r.getLong(prop)).collect(Collectors.toList());
    }

    private static DynamicObject org(String name) {
        return save("bos_adminorg", "name", name);
    }

    @Test
    public void getPosByFilterReturnsCurrentEnabledPositionsOfPermittedOrgsMatchingCriteria() {
        // Org A is granted to the user and B is not. Four positions in A use the wanted job
        // sequence, and only the first has current version, enable and data status all "1"; each
        // of the others sets one of these flags to "0". A fifth position in A has a job from
        // another sequence. The valid position in B is shut out by permission, so the first query
        // expects only inA[0].
        DynamicObject a = org("A"), b = org("B"), seq = save("hbjm_jobseqhr"), otherSeq = save("hbjm_jobseqhr");
        save("perm_grant", "user", USER, "entitynum", "sucp_sucptarget", "permitem", ITEM, "org", id(a));
        DynamicObject job = save("hbjm_jobhr", "jobseq", id(seq)), otherJob = save("hbjm_jobhr", "jobseq", id(otherSeq));
        String[][] flags = {{"1", "1", "1"}, {"0", "1", "1"}, {"1", "0", "1"}, {"1", "1", "0"}};
        List<DynamicObject> inA = new ArrayList<>();
        for (String[] f : flags) {
            inA.add(save("hbpm_positionhrf7", "adminorg", id(a), "job", id(job), "iscurrentversion", f[0], "enable", f[1], "datastatus", f[2]));
        }
        save("hbpm_positionhrf7", "adminorg", id(a), "job", id(otherJob), "iscurrentversion", "1", "enable", "1", "datastatus", "1");
        DynamicObject inB = save("hbpm_positionhrf7", "adminorg", id(b), "job", id(job), "iscurrentversion", "1", "enable", "1", "datastatus", "1");
        // A LinkedHashMap keeps the criteria in insertion order; each key is a property descriptor
        // named after the field it filters on.
        LinkedHashMap<IDataEntityProperty, Object> criteria = new LinkedHashMap<>();
        criteria.put(new MulBasedataProp("jobseq"), mul(seq));
        assertEquals(ids(inA.get(0)), ids(svc.getPosByFilter(criteria, "sucp")));
        // a chosen admin org takes the place of the permitted ones
        criteria.put(new MulBasedataProp("adminorg"), mul(b));
        // The jobseq criterion stays in force, so only inB qualifies.
        assertEquals(ids(inB), ids(svc.getPosByFilter(criteria, "sucp")));
    }

    @Test
    public void getJobByFilterReturnsJobsOfPermittedOrChosenOrg() {
        // Same scheme as the position test, but jobs are matched through createorg and the grant
        // is on the batch-add-job entity.
        DynamicObject a = org("A"), b = org("B"), seq = save("hbjm_jobseqhr"), otherSeq = save("hbjm_jobseqhr");
        save("perm_grant", "user", USER, "entitynum", "sucp_batchaddjob", "permitem", ITEM, "org", id(a));
        String[][] flags = {{"1", "1", "1"}, {"0", "1", "1"}, {"1", "0", "1"}, {"1", "1", "0"}};
        List<DynamicObject> inA = new ArrayList<>();
        for (String[] f : flags) {
            inA.add(save("hbjm_jobhr", "createorg", id(a), "jobseq", id(seq), "iscurrentversion", f[0], "enable", f[1], "datastatus", f[2]));
        }
        save("hbjm_jobhr", "createorg", id(a), "jobseq", id(otherSeq), "iscurrentversion", "1", "enable", "1", "datastatus", "1");
        DynamicObject inB = save("hbjm_jobhr", "createorg", id(b), "jobseq", id(seq), "iscurrentversion", "1", "enable", "1", "datastatus", "1");
        LinkedHashMap<IDataEntityProperty, Object> criteria = new LinkedHashMap<>();
        criteria.put(new MulBasedataProp("jobseq"), mul(seq));
        assertEquals(ids(inA.get(0)), ids(svc.getJobByFilter(criteria, "sucp")));
        // The org is given here as a single loaded basedata object under joborg, not as
        // multi-basedata rows.
        criteria.put(new BasedataProp("joborg"), load("bos_adminorg", id(b)));
        assertEquals(ids(inB), ids(svc.getJobByFilter(criteria, "sucp")));
    }

    @Test
    public void batchCreateMakesOneCurrentKeyPositionPerPositionRow() {
        // Position-type batch ("0"): the requirement fields are expected to be copied from the
        // row's position, org from the row's org, and adminorg from entryadminorg.
        DynamicObject org = save("bos_org"), admin = org("财务部"), diploma = save("hbss_diploma");
        DynamicObject post = save("hbpm_positionhrf7", "diplomareq", id(diploma), "agereq", "35岁以下", "knowledgereq", "财务",
                "abilityreq", "沟通", "skillreq", "报表", "experiencereq", "五年");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        row(rows, "name", "财务经理", "org", id(org), "entryadminorg", id(admin), "position", id(post));
        svc.batchCreate(rows, "0");
        // Only current versions are counted, so the single row must yield exactly one current
        // record.
        DynamicObject[] created = rows("sucp_sucptarget", new QFilter("iscurrentversion", "=", "1"));
        assertEquals(1, created.length);
        DynamicObject kp = created[0];
        assertEquals(Arrays.asList("财务经理", "1", "35岁以下", "财务", "沟通", "报表", "五年"), Stream.of("name", "enable", "agereq",
                "knowledgereq", "abilityreq", "skillreq", "experiencereq").map(kp::getString).collect(Collectors.toList()));
        // boid is expected to equal the record's own id.
        assertEquals(Arrays.asList(id(org), id(admin), id(diploma), id(kp)),
                Stream.of("org", "adminorg", "diplomareq", "boid").map(kp::getLong).collect(Collectors.toList()));
        assertEquals(Arrays.asList(PositionTypeEnum.POSITION.getId()), refs(kp, "typemul", "fbasedataid"));
        assertEquals(ids(post), refs(kp, "mulpos", "fbasedataid"));
        // The position entry marks the position with status "1" and records the test user as
        // creator along with a creation time.
        DynamicObject entry = kp.getDynamicObjectCollection("posentryentity").get(0);
        assertEquals(id(post), entry.getLong("pos"));
        assertEquals("1", entry.getString("posstatus"));
        assertEquals(USER, entry.getLong("poscreator"));
        assertNotNull(entry.getDate("poscreatetime"));
    }

    @Test
    public void batchCreateOfJobRowsLinksTheJobs() {
        // Job-type batch ("1") with two rows; the second row has no adminorg and must still
        // produce a record.
        DynamicObject admin = org("财务部"), job = save("hbjm_jobhr", "agereq", "40岁以下"), other = save("hbjm_jobhr");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        row(rows, "name", "会计", "adminorg", id(admin), "job", id(job));
        row(rows, "name", "审计", "job", id(other));
        svc.batchCreate(rows, "1");
        DynamicObject[] created = rows("sucp_sucptarget", new QFilter("iscurrentversion", "=", "1"));
        assertEquals(2, created.length);
        // created[0] is taken to be the first row's record, so this relies on results coming back
        // in row order.
        DynamicObject kp = created[0];
        assertEquals("会计", kp.getString("name"));
        assertEquals("40岁以下", kp.getString("agereq"));
        assertEquals(id(admin), kp.getLong("adminorg"));
        assertEquals(Arrays.asList(PositionTypeEnum.JOB.getId()), refs(kp, "typemul", "fbasedataid"));
        assertEquals(ids(job), refs(kp, "muljob", "fbasedataid"));
        // A job row fills muljob and leaves mulpos empty.
        assertTrue(kp.getDynamicObjectCollection("mulpos").isEmpty());
        DynamicObject entry = kp.getDynamicObjectCollection("jobentryentity").get(0);
        // jobstatus is read as a long here, so the stored "1" must compare equal to 1L.
        assertEquals(Arrays.asList(id(job), USER, 1L), Stream.of("job", "jobcreator", "jobstatus").map(entry::getLong).collect(Collectors.toList()));
        assertNotNull(entry.getDate("jobcreatetime"));
        assertEquals(ids(other), refs(created[1], "muljob", "fbasedataid"));
    }

    @Test
    public void queryKepPosWithNoGroupFindsAnotherKeyPositionHoldingTheSamePositions() {
        // Four targets: a group record and a disabled record both hold p1 and must be ignored.
        // holder is the only enabled non-group record holding p1, and addHolder holds the added
        // position.
        DynamicObject p1 = save("hbpm_positionhrf7"), p2 = save("hbpm_positionhrf7"), added = save("tdcs_sucpaddpos");
        target("isgroup", "1", "mulpos", mul(p1));
        target("enable", "0", "mulpos", mul(p1));
        DynamicObject holder = target("mulpos", mul(p1)), addHolder = target("muladdpos", mul(added));
        // Asking for p1 and p2 together still finds holder through p1 alone.
        assertEquals(ids(holder), ids(svc.queryKepPosWithNoGroup(ids(p1, p2), "mulpos", edited(0), "save")));
        // Excluding holder by its own boid leaves no hit, and the result is null rather than an
        // empty list.
        assertNull(svc.queryKepPosWithNoGroup(ids(p1), "mulpos", edited(id(holder)), "save"));
        assertNull(svc.queryKepPosWithNoGroup(ids(p2), "mulpos", edited(0), "save"));
        // With "submit" and the muladdpos property, added positions are matched the same way.
        assertEquals(ids(addHolder), ids(svc.queryKepPosWithNoGroup(ids(added), "muladdpos", edited(0), "submit")));
    }

    @Test
    public void queryKepPosWithNoGroupMatchesJobsOnlyInTheSameAdminOrg() {
        DynamicObject a = org("A"), b = org("B"), c = org("C"), job = save("hbjm_jobhr");
        DynamicObjectCollection rowsA = new DynamicObjectCollection(), rowsC = new DynamicObjectCollection();
        // inA has B on an inactive job entry (jobstatus "0") and A on an active one; inC has only
        // C, active.
        row(rowsA, "adminorgjob", id(b), "jobstatus", "0");
        row(rowsA, "adminorgjob", id(a), "jobstatus", "1");
        row(rowsC, "adminorgjob", id(c), "jobstatus", "1");
        DynamicObject inA = target("muljob", mul(job), "jobentryentity", rowsA), inC = target("muljob", mul(job), "jobentryentity", rowsC);
        DynamicObject saving = edited(0);
        // On save, the org to compare is taken from the edited record's jobhistoryentry row; org A
        // matches inA's active entry.
        row(saving.getDynamicObjectCollection("jobhistoryentry"), "adminorghisjob", id(a));
        assertEquals(ids(inA), ids(svc.queryKepPosWithNoGroup(ids(job), "muljob", saving, "save")));
        // B appears in inA only on a row with jobstatus "0", and that does not count as a match,
        // so null is expected.
        saving.getDynamicObjectCollection("jobhistoryentry").get(0).set("adminorghisjob", id(b));
        assertNull(svc.queryKepPosWithNoGroup(ids(job), "muljob", saving, "save"));
        DynamicObject submitting = edited(0);
        // On submit, the org comes from the edited record's jobentryentity instead, so C picks out
        // inC.
        row(submitting.getDynamicObjectCollection("jobentryentity"), "adminorgjob", id(c));
        assertEquals(ids(inC), ids(svc.queryKepPosWithNoGroup(ids(job), "muljob", submitting, "submit")));
        // saving a record without job history rows: nothing to compare, every hit is returned
        assertEquals(ids(inA, inC), ids(svc.queryKepPosWithNoGroup(ids(job), "muljob", submitting, "save")));
    }

    @Test
    public void existGroupDyFindsTheGroupWithTheSamePositionSet() {
        // Setup: pair is a group holding p1 and p2; mixed is a group holding p1 plus the added
        // position numbered N01. A non-group record with p1 and p2 must never be returned.
        DynamicObject p1 = save("hbpm_positionhrf7"), p2 = save("hbpm_positionhrf7");
        DynamicObject added = save("tdcs_sucpaddpos", "number", "N01", "enable", "1");
        DynamicObject pair = target("isgroup", "1", "mulpos", mul(p1, p2));
        DynamicObject mixed = target("isgroup", "1", "mulpos", mul(p1), "muladdpos", mul(added));
        target("mulpos", mul(p1, p2));
        // The argument p2, p1, p2 counts as the same set as pair's {p1, p2}, so order and
        // duplicates don't matter.
        assertEquals(id(pair), id(svc.existGroupDy(null, ids(p2, p1, p2), edited(0))));
        // The edited record is pair itself, so it is excluded and nothing is left.
        assertNull(svc.existGroupDy(null, ids(p1, p2), edited(id(pair))));
        // {p1} is only a subset of pair's set, so no group matches.
        assertNull(svc.existGroupDy(null, ids(p1), edited(0)));
        // Added positions are given by number: N01 together with p1 matches mixed exactly.
        assertEquals(id(mixed), id(svc.existGroupDy(Arrays.asList("N01"), ids(p1), edited(0))));
        // Without a position list, N01 alone does not equal mixed's set, which also holds p1.
        assertNull(svc.existGroupDy(Arrays.asList("N01"), null, edited(0)));
    }

    @Test
    public void saveAddModifyNewPosCreatesFromTheFirstHistoryRowOrUpdatesTheLinkedRecord() {
        DynamicObject org = org("A"), org2 = org("B"), job = save("hbjm_jobhr"), type = save("hbpm_positiontype");
        // A fixed timestamp lets addtime be compared for exact equality.
        Date time = new Date(1_600_000_000_000L);
        DynamicObject his = row(new DynamicObjectCollection(), "addposnumber", "N01", "addposname", "新岗", "addposadminorg", id(org),
                "addpostime", time, "addposjob", id(job), "addpostype", id(type));
        List<DynamicObject> hisList = new ArrayList<>(Arrays.asList(his));
        DynamicObject kp = target();
        // kp has no addpos link yet, so the first history row becomes a new added-position record
        // and is removed from hisList. The returned object's id is used to load what was stored.
        DynamicObject stored = load("tdcs_sucpaddpos", id((DynamicObject) svc.saveAddModifyNewPos(kp, hisList, new DynamicObjectCollection())));
        assertTrue(hisList.isEmpty());
        // New records are stored enabled with status "C".
        assertEquals(Arrays.asList("N01", "新岗", "1", "C"), Stream.of("number", "name", "enable", "status").map(stored::getString).collect(Collectors.toList()));
        assertEquals(Arrays.asList(id(org), id(job), id(type)), Stream.of("adminorg", "job", "postype").map(stored::getLong).collect(Collectors.toList()));
        assertEquals(time, stored.getDate("addtime"));

        // Once kp links the stored record, the call updates that record from the entry row whose
        // addposhistory points to it. The unlinked N09 row is not saved, and hisList keeps its
        // row.
        kp.set("addpos", id(stored));
        hisList.add(his);
        DynamicObjectCollection entry = new DynamicObjectCollection();
        row(entry, "addposnumber", "N09", "addposname", "其他");
        row(entry, "addposhistory", id(stored), "addposnumber", "N02", "addposname", "改名", "addposadminorg", id(org2));
        svc.saveAddModifyNewPos(kp, hisList, entry);
        assertEquals(1, hisList.size());
        // One record in total shows that the update happened in place.
        DynamicObject[] all = rows("tdcs_sucpaddpos");
        assertEquals(1, all.length);
        assertEquals(Arrays.asList("N02", "改名"), Arrays.asList(all[0].getString("number"), all[0].getString("name")));
        assertEquals(id(org2), all[0].getLong("adminorg"));
    }

    @Test
    public void saveAddModifyNewPosEntryReturnsOnlyTheRecordsOfTheRows() {
        // N01 exists twice, once enabled and once disabled. A row with only a number resolves to
        // the enabled record, and a row with addposhistory resolves to the linked id. A mix of
        // both kinds of row returns both records in row order.
        DynamicObject n1 = save("tdcs_sucpaddpos", "number", "N01", "enable", "1");
        DynamicObject n2 = save("tdcs_sucpaddpos", "number", "N02", "enable", "1");
        save("tdcs_sucpaddpos", "number", "N01", "enable", "0");
        DynamicObjectCollection fresh = new DynamicObjectCollection(), linked = new DynamicObjectCollection();
        row(fresh, "addposnumber", "N01");
        row(linked, "addposhistory", id(n2));
        assertEquals(ids(n1), ids(svc.saveAddModifyNewPosEntry(fresh)));
        assertEquals(ids(n2), ids(svc.saveAddModifyNewPosEntry(linked)));
        row(fresh, "addposhistory", id(n2));
        assertEquals(ids(n1, n2), ids(svc.saveAddModifyNewPosEntry(fresh)));
    }

    @Test
    public void addedPositionsAreQueriedByNumberAndDeletedById() {
        DynamicObject n1 = save("tdcs_sucpaddpos", "number", "N01", "enable", "1");
        DynamicObject n2 = save("tdcs_sucpaddpos", "number", "N02", "enable", "1");
        save("tdcs_sucpaddpos", "number", "N03", "enable", "0");
        // N03 is disabled, so only n1's id comes back; the result is compared directly as a list
        // of ids.
        assertEquals(ids(n1), svc.getAddPosIds(Arrays.asList("N01", "N03")));
        svc.deleteAddPosByIds(new Object[]{id(n1)});
        assertNull(load("tdcs_sucpaddpos", id(n1)));
        assertNotNull(load("tdcs_sucpaddpos", id(n2)));
    }

    @Test
    public void keyPositionRecordsAreReadAndUpdated() {
        // on is current and enabled, off is current and disabled, and old is disabled but not the
        // current version. isDisable answers false for old, so only the current version's flag
        // decides.
        DynamicObject on = target("name", "财务经理"), off = target("enable", "0");
        DynamicObject old = target("iscurrentversion", "0", "enable", "0");
        assertEquals(Arrays.asList(false, true, false), Stream.of(on, off, old).map(o -> svc.isDisable(id(o))).collect(Collectors.toList()));
        assertTrue(svc.isExists(id(on)));
        // An id with no record gives false, not an exception.
        assertFalse(svc.isExists(-1L));
        DynamicObject loaded = svc.queryPkId(id(on));
        assertEquals(id(on), id(loaded));
        loaded.set("name", "财务总监");
        svc.updateData(new DynamicObject[]{loaded});
        assertEquals("财务总监", load("sucp_sucptarget", id(on)).getString("name"));
    }

    @Test
    public void typesKeyPositionsByOrgAndExceptionFlag() {
        // Two types are stored with fixed enum ids, and only the enabled position type is
        // returned.
        save("tdcs_sucptype", "id", PositionTypeEnum.POSITION.getId(), "enable", "1");
        save("tdcs_sucptype", "id", PositionTypeEnum.JOB.getId(), "enable", "0");
        assertEquals(Arrays.asList(PositionTypeEnum.POSITION.getId()), ids(svc.getSucpTypes()));

        DynamicObject a = org("A"), b = org("B"), c = org("C");
        // In org A, only first and second count: the third record is disabled. B is not asked for,
        // and C holds only a non-current record, so C gets no key in the map at all.
        DynamicObject first = target("adminorg", id(a)), second = target("adminorg", id(a), "isexceptional", "1");
        target("adminorg", id(a), "enable", "0");
        target("adminorg", id(b));
        target("adminorg", id(c), "iscurrentversion", "0");
        Map<Long, List<DynamicObject>> byOrg = svc.queryWithoutGroupByOrgId(ids(a, c), "id,adminorg");
        assertEquals(Collections.singleton(id(a)), byOrg.keySet());
        assertEquals(ids(first, second), ids(byOrg.get(id(a)).toArray(new DynamicObject[0])));

        // checkPositionException answers true for an exceptional record and also for an id that
        // matches no record.
        EchelonApplicationService echelon = EchelonApplicationService.getInstance();
        assertFalse(echelon.checkPositionException(id(first)));
        assertTrue(echelon.checkPositionException(id(second)));
        assertTrue(echelon.checkPositionException(-1L));
    }

    /**
     * Stores a new named employee with a relation whose field named by sign ("position" or "job")
     * points to ref, in org, with the given current and deleted flags.
     */
    private static void holder(String name, String sign, DynamicObject ref, DynamicObject org, String current, String deleted) {
        save("hrpi_empposorgrel", "employee", id(save("hrpi_employee", "name", name)), sign, id(ref), "adminorg", id(org),
                "iscurrentdata", current, "isdeleted", deleted);
    }

    @Test
    public void getIncText2JoinsTheNamesOfCurrentHolders() {
        // Of the four holders of post, 王五 is not current and 赵六 is deleted, so only the first two
        // count. Their names are joined with ";" in the order they were stored.
        DynamicObject a = org("A"), post = save("hbpm_positionhrf7"), job = save("hbjm_jobhr");
        holder("张三", "position", post, a, "1", "0");
        holder("李四", "position", post, a, "1", "0");
        holder("王五", "position", post, a, "0", "0");
        holder("赵六", "position", post, a, "1", "1");
        holder("钱七", "job", job, a, "1", "0");
        // The list overload returns a map keyed by the asked id, while the single-id overload
        // returns a plain string.
        assertEquals(Collections.singletonMap(id(post), "张三;李四"), svc.getIncText2("position", ids(post)));
        assertEquals("钱七", svc.getIncText2("job", id(job)));
        // A position id looked up as a job finds no holder and gives null.
        assertNull(svc.getIncText2("job", id(post)));
    }

    @Test
    public void holdersAreRestrictedToTheGivenAdminOrg() {
        // 张三 and 李四 hold post in different orgs, and 钱七 holds job in A.
        DynamicObject a = org("A"), b = org("B"), post = save("hbpm_positionhrf7"), job = save("hbjm_jobhr");
        holder("张三", "position", post, a, "1", "0");
        holder("李四", "position", post, b, "1", "0");
        holder("钱七", "job", job, a, "1", "0");
        assertEquals("李四", svc.getIncText2("position", id(post), id(b)));
        assertEquals(Collections.singletonMap(id(job), "钱七"), svc.getIncText2("job", ids(job), id(a)));
        // The map overload gives an empty map when no holder is in the org.
        assertEquals(Collections.emptyMap(), svc.getIncText2("job", ids(job), id(b)));
        // The relations are fetched once for post and then filtered per call. An org id of 0
        // applies no org filter, and an id missing from the prefetched map gives null.
        Map<Long, List<DynamicObject>> prefetched = ExternalDataService.queryEmpPosPrgRelBySignList("position", ids(post));
        assertEquals("张三", svc.getIncText2AdminOrg(id(a), id(post), prefetched));
        assertEquals("张三;李四", svc.getIncText2AdminOrg(0L, id(post), prefetched));
        assertNull(svc.getIncText2AdminOrg(id(a), id(job), prefetched));
    }

    @Test
    public void setPermCustomParamPutsAndCachesTheKeyPositionParameters() {
        // Expects the entity number, the permission item and "adminorg" as the parent F7 property,
        // and expects the show parameter to be marked as cached.
        FormView view = new FormView();
        svc.setPermCustomParam(view);
        assertEquals(Arrays.asList("sucp_sucptarget", ITEM, "adminorg"), Stream.of("customHREntityNumber", "customHRPermItemId",
                "custom_parent_f7_prop").map(view.getFormShowParameter()::getCustomParam).collect(Collectors.toList()));
        assertTrue(view.isShowParameterCached());
    }

    @Test
    public void checkPermViewAnswersFromTheUsersPermissionItems() {
        // Grants only "view01" to the current test user on the key-position entity.
        save("perm_grant", "user", USER, "entitynum", "sucp_sucptarget", "permitem", "view01");
        FormView view = new FormView();
        assertTrue(svc.checkPermView(view, "view01", "sucp"));
        assertTrue(view.getErrorNotifications().isEmpty());
        assertFalse(svc.checkPermView(view, "edit01", "sucp"));
        // User 2 has no grant, so the same item is refused.
        RequestContext.get().setCurrUserId(2L);
        assertFalse(svc.checkPermView(view, "view01", "sucp"));
        // Each of the two refusals adds one notification, and the granted check adds none.
        assertEquals(Collections.nCopies(2, "无“关键岗位”的“查看”权限，请联系管理员。"), view.getErrorNotifications());
    }
}
