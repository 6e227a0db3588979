/*
 * Command-line driver that runs one of four deploy service operations, chosen by the first
 * argument: deploy one XML file, deserialize several files and deploy them together, list an app's
 * schedules, or export schedules by id to a directory. Each branch turns the remaining arguments
 * into the parameters that call expects and prints what it returns.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.schedule.dataentity.AbstractDeployEntity;
import kd.bos.schedule.dataentity.dao.ScheduleModelBinder;
import kd.bos.schedule.deploy.IScheduleDeployService;
import kd.bos.schedule.service.ScheduleDeployServiceImpl;

// Does the platform's part: sets the request context, creates the service and calls one job.
public class ScheduleDeployExample {
    public static void main(String[] args) throws Exception {
        RequestContext.set(new RequestContext("demo", "1001", 100L, "example", "127.0.0.1"));
        IScheduleDeployService service = new ScheduleDeployServiceImpl();
        // With fewer than two arguments the switch sees an empty string and prints usage, so every
        // branch can read args[1].
        switch (args.length > 1 ? args[0] : "") {
            case "deploy":
                Path file = Paths.get(args[1]).toAbsolutePath();
                Map<String, Object> params = new HashMap<>();
                // The optional third argument counts only when it is exactly "upgrade"; otherwise
                // deployMode is left out of the map.
                if (args.length > 2 && "upgrade".equals(args[2])) {
                    params.put("deployMode", "upgrade");
                }
                // The path is made absolute first so that getParent is not null for a bare name
                // such as job.xml.
                params.put("filename", file.getFileName().toString());
                params.put("path", file.getParent().toString());
                System.out.println(service.deployXml(params, Files.readString(file)));
                break;
            case "batch":
                DcxmlSerializer serializer = new DcxmlSerializer(new ScheduleModelBinder());
                List<AbstractDeployEntity> datas = new ArrayList<>();
                // Every argument after "batch" is a file, deserialized with the binder's types and
                // cast to the common deploy base type.
                for (String name : Arrays.asList(args).subList(1, args.length)) {
                    datas.add((AbstractDeployEntity) serializer.deserializeFromString(
                            Files.readString(Paths.get(name)), null));
                }
                System.out.println(service.deploy(datas));
                break;
            case "query":
                for (DynamicObject schedule : service.querySchedules(args[1])) {
                    System.out.println(schedule.getPkValue());
                }
                break;
            case "export":
                // Argument 1 is the export directory, argument 2 turns override on only when it is
                // "override", and ids start at index 3, so "export DIR keep" passes an empty id
                // list.
                System.out.println(service.expScheduleDeployDatas(Arrays.asList(args).subList(3, args.length),
                        args[1], "override".equals(args[2])));
                break;
            default:
                System.out.println("usage: deploy FILE [upgrade] | batch FILE... | query APPID"
                        + " | export DIR override|keep ID...");
        }
    }
}
