/*
 * The start of the business layer. The layer is loaded by a host platform that no registry serves,
 * so this example does the host's part and no more: it puts a small organisation into the
 * stand-in store, delivers business events to the event plugins as the platform's event center
 * would, builds the succession map before and after, and prints what changed.
 */
package example;

import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.posmap.SucpMapApplicationSercice;
import kd.tdc.sucp.business.event.PositionChangeEventServicePlugin;
import kd.tdc.sucp.business.event.QuitEventServicePlugin;
import kd.tdc.sucp.common.entity.EchelonInfo;
import kd.tdc.sucp.common.entity.EchelonPerson;
import kd.tdc.sucp.common.entity.IncumbentInfo;
import kd.tdc.sucp.common.entity.KeyPositionInfo;
import kd.tdc.sucp.common.entity.SucpMapOrgNode;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;
import kd.tdc.sucp.common.enums.PositionTypeEnum;

/**
 * All work happens in main, in a fixed order. The private helpers save, query and id wrap
 * HRBaseServiceHelper, so each seeding step is one call and later steps can refer to earlier rows
 * by their id.
 */
public class SuccessionExample {

    /**
     * The order of steps matters. Master data comes first, then the key position through
     * batchCreate, because the pool, candidate and successor rows all point at its id. The
     * successor count is refreshed before the first map is printed, and each event is handled
     * before the output that reports its effect.
     */
    public static void main(String[] args) {
        // Both the root logger and each of its handlers are set to SEVERE, so lower records are
        // dropped at either stage and the console carries only the printed report.
        Logger root = Logger.getLogger("");
        root.setLevel(Level.SEVERE);
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(Level.SEVERE);
        }
        // User 1 is the same user that the perm_grant row below is saved for.
        RequestContext.get().setCurrUserId(1L);

        // The organisation, its post and people, as the HR master data holds them.
        DynamicObject group = save("bos_adminorg", "name", "集团总部");
        // The finance department's parent is the group, which gives the two-level organisation
        // tree that the map prints.
        DynamicObject finance = save("bos_adminorg", "name", "财务部", "parent", id(group));
        // The two type rows are saved with the ids that PositionTypeEnum holds rather than
        // generated ones, so code that looks them up by enum id finds them.
        save("tdcs_sucptype", "id", PositionTypeEnum.POSITION.getId(), "number", "01", "name", "岗位", "enable", "1");
        save("tdcs_sucptype", "id", PositionTypeEnum.JOB.getId(), "number", "02", "name", "职位", "enable", "1");
        // The post sits in the finance department and is marked as the current version.
        DynamicObject cfo = save("hbpm_positionhrf7", "name", "财务总监", "adminorg", id(finance), "iscurrentversion", "1",
                "enable", "1", "datastatus", "1", "isstandardpos", "0");
        DynamicObject holder = save("hrpi_employee", "name", "王五", "empnumber", "E001", "isinservice", "1");
        DynamicObject nominee = save("hrpi_employee", "name", "张三", "empnumber", "E002", "isinservice", "1");
        DynamicObject referrer = save("hrpi_employee", "name", "李四", "empnumber", "E003", "isinservice", "1");
        // This primary, current assignment ties 王五 to the post, which is what lists him after
        // "held by" on the map.
        save("hrpi_empposorgrel", "employee", id(holder), "position", id(cfo), "adminorg", id(finance), "company", id(group),
                "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0", "isseqlatestrecord", "1");
        // Only the first readiness level is kept in a variable, since only it gets a successor.
        // The second is saved so the map also has a level with no one at it.
        DynamicObject ready = save("sucp_ready", "name", "立即就绪", "index", 1, "enable", "1", "status", "C");
        save("sucp_ready", "name", "1-2年就绪", "index", 2, "enable", "1", "status", "C");
        save("sys_param", "app", "sucp", "key", "mapleveldefault", "value", "2");
        save("perm_grant", "user", 1L, "entitynum", "sucp_sucptarget", "permitem", "47150e89000000ac", "isallorg", "1");

        // The key position, created from the position the way the batch form hands rows over.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // One row per position to turn into a key position, carrying the post, its name, the
        // owning organisation and the post's department.
        DynamicObject row = rows.addNew();
        row.set("position", id(cfo));
        row.set("name", "财务总监");
        row.set("org", id(group));
        row.set("entryadminorg", id(finance));
        IKeyPositionApplicationService.getInstance().batchCreate(rows, "0");
        // Taking element 0 assumes that batchCreate left at least one current-version key
        // position; otherwise the array is empty and this throws.
        DynamicObject keyPosition = query("sucp_sucptarget", new QFilter("iscurrentversion", "=", "1"))[0];

        // 张三 stands in the pool as a settled successor, recommended by 李四.
        save("sucp_echelon", "sucptarget", id(keyPosition), "ready", id(ready), "employee", id(nominee), "status", "C",
                "enable", "1", "isprocess", "0", "changetype", ChangeTypeEnum.ADD_SUCCESSOR.getNumber(), "description", "新增提名");
        save("sucp_candidate", "employee", id(nominee), "target", id(keyPosition), "ready", id(ready),
                "referrer", id(referrer), "nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
        // The successor record gets one entry row that points at the key position and is flagged
        // as chosen. The flag is set through get(0) because addNew put that row first in the
        // collection.
        DynamicObject successor = new HRBaseServiceHelper("sucp_successor").generateEmptyDynamicObject();
        successor.set("employee", id(nominee));
        successor.set("successorstatus", "10");
        successor.getDynamicObjectCollection("entryentity").addNew().set("targetpos", id(keyPosition));
        successor.getDynamicObjectCollection("entryentity").get(0).set("itemchoosed", "1");
        new HRBaseServiceHelper("sucp_successor").saveOne(successor);
        // Recomputes the stored successor count of this one key position, so the first map already
        // counts 张三.
        new EchelonApplicationService().updateSuccountWithKepPos(Collections.singleton(id(keyPosition)));

        // The depth is read once and passed to both prints, so the before and after maps cover the
        // same levels.
        int levels = SucpMapApplicationSercice.getInstance().getDefaultLevel();
        System.out.println("== Succession map before ==");
        printMap(levels);

        // The event center reports that the position was disabled (change scene 1040).
        KDBizEvent positionEvent = new KDBizEvent();
        // The event source is JSON text: an array whose element holds a data array of objects,
        // each with the post's id as boid and the change scene.
        positionEvent.setSource("[{\"data\":[{\"boid\":" + id(cfo) + ",\"changescene\":1040}]}]");
        new PositionChangeEventServicePlugin().handleEvent(positionEvent);
        System.out.println("== Position disabled ==");
        // Prints the exceptional flag of the current version. A query with no filter then counts
        // every stored version of the key position.
        System.out.println("key position " + keyPosition.getString("number") + " exceptional: "
                + query("sucp_sucptarget", new QFilter("iscurrentversion", "=", "1"))[0].getString("isexceptional")
                + ", versions kept: " + query("sucp_sucptarget").length);

        // 张三 leaves the company (change event 1080), and the event center reports the change record.
        DynamicObject chgRecord = save("hpfs_chgrecord", "employee", id(nominee), "datastatus", "1",
                "chgcategory", save("hpfs_chgcategory", "chgevent", 1080L));
        EntityEvent quitEvent = new EntityEvent();
        // The quit plugin is handed the change record's id as text, not the employee's id.
        quitEvent.setBusinesskeys(Collections.singletonList(String.valueOf(id(chgRecord))));
        new QuitEventServicePlugin().handleEvent(quitEvent);
        System.out.println("== 张三 left ==");
        // Reads back each table the quit handling can touch: pool rows, their history, the
        // candidate's status, the successor record's status and messages addressed to the
        // referrer.
        System.out.println("pool rows: " + query("sucp_echelon").length);
        for (DynamicObject his : query("sucp_echelonhis")) {
            System.out.println("history (recordtype " + his.getString("recordtype") + "): " + his.getString("description"));
        }
        System.out.println("candidate status: " + NominateStatusEnum.getEnumByStatus(
                query("sucp_candidate")[0].getString("nominatestatus")).getDesc());
        System.out.println("successor record status: " + query("sucp_successor")[0].getString("successorstatus"));
        System.out.println("messages to referrer: " + query("msg_message", new QFilter("receiver", "=", id(referrer))).length);
        System.out.println("== Succession map after ==");
        printMap(levels);
    }

    /**
     * Fetches the organisation nodes to the given depth and loads key-position details onto the
     * node list, then prints from the root node. The load must come before printing for key
     * positions to appear.
     */
    private static void printMap(int levels) {
        SucpMapApplicationSercice map = SucpMapApplicationSercice.getInstance();
        Tuple<SucpMapOrgNode, java.util.List<SucpMapOrgNode>> nodes = map.getOrgNode(0, levels);
        map.loadKeyPositionInfo(nodes.getItem2());
        printNode(nodes.getItem1(), "");
    }

    /**
     * Prints depth-first, indenting two more spaces per level. A key position held by 王五 with 张三
     * at level 立即就绪 prints as "  * 财务总监 held by 王五; 立即就绪: 张三". One with no holders has nothing
     * after "held by" but the level parts.
     */
    private static void printNode(SucpMapOrgNode node, String indent) {
        System.out.println(indent + node.getName() + " (successors: " + node.getSuccount() + ")");
        for (KeyPositionInfo keyPosition : node.getSucpTargetInfo()) {
            StringBuilder line = new StringBuilder(indent + "  * " + keyPosition.getName() + " held by");
            for (IncumbentInfo incumbent : keyPosition.getIncumbents()) {
                line.append(' ').append(incumbent.getName());
            }
            for (EchelonInfo level : keyPosition.getSuccessors()) {
                line.append("; ").append(level.getName()).append(':');
                for (EchelonPerson person : level.getEchelonPerson()) {
                    line.append(' ').append(person.getName());
                }
            }
            System.out.println(line);
        }
        node.getSubOrgs().forEach(sub -> printNode(sub, indent + "  "));
    }

    /**
     * Takes alternating property names and values. An odd count of arguments throws
     * ArrayIndexOutOfBoundsException, and a name that is not a String throws ClassCastException.
     * The row is returned after saving so callers can take its id for later references.
     */
    private static DynamicObject save(String entity, Object... propertyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < propertyValues.length; i += 2) {
            row.set((String) propertyValues[i], propertyValues[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }

    /**
     * With no filters the query covers every row of the entity.
     */
    private static DynamicObject[] query(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query("", filters);
    }

    private static long id(DynamicObject row) {
        return row.getLong("id");
    }
}
