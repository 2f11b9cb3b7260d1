/*
 * Wraps open-service error codes in an exception whose type is OPENERROR and whose code field
 * holds the code. The message is either given by the caller or looked up by code in a static table
 * of fixed texts. Codes are grouped by their leading digit: 0xxx transaction results, 2xxx system
 * errors, 3xxx logic errors, 4xxx and 8xxx further failures.
 */
package sand.depot.tool.system;

import java.util.HashMap;

public class OpenServiceException extends ControllableException {

    /**
     * Filled once when the class loads and only read afterwards, by the code-only constructor.
     */
    private static HashMap errorMap = new HashMap();

    static {
        //交易结果
        errorMap.put("0000", "处理成功");
        errorMap.put("0001", "姓名错误");
        errorMap.put("0002", "CVN校验失败");
        errorMap.put("0003", "证件号错误");
        errorMap.put("0004", "卡号不存在");
        errorMap.put("0005", "卡账户不存在");
        errorMap.put("0006", "密码错误");
        errorMap.put("0007", "方法参数不能为空");
        errorMap.put("0008", "卡片状态异常");
        errorMap.put("0009", "密码格式错误");
        errorMap.put("0010", "证件号与卡号不匹配");
        errorMap.put("0011", "数据长度超过最大长度");
        errorMap.put("0012", "卡账户状态异常");
        errorMap.put("0013", "密码类型错误");
        errorMap.put("0014", "交易类型错误");
        errorMap.put("0015", "日期格式错误");
        errorMap.put("0016", "机构编号不存在");
        errorMap.put("0017", "交易不存在");
        errorMap.put("0018", "第三方流水号重复");
        errorMap.put("0019", "帐户不能充值");
        errorMap.put("0020", "充值金额超出账户余额限制");
        errorMap.put("0021", "卡号不是记名卡");
        //系统错误码
        errorMap.put("2000", "其他错误");
        errorMap.put("2001", "系统错误");
        //逻辑错误提示
        errorMap.put("3001", "未获取到手机充值产品信息                         ");
        errorMap.put("3002", "获取交流流水码失败                               ");
        errorMap.put("3003", "支付系统返回数据错误，本地订单号系统中不存在     ");
        errorMap.put("3004", "支付系统返回数据错误，签名验证未通过             ");
        errorMap.put("3005", "支付失败                                         ");
        errorMap.put("3006", "欧菲充值接口状态不通                             ");
        errorMap.put("3007", "欧菲充值返回信息提示充值失败                     ");
        errorMap.put("3008", "获取手机号归属地失败                             ");
        errorMap.put("3009", "运营商地区维护，暂不能充值                       ");
        errorMap.put("4001", "当前用户未绑定此卡号");
        errorMap.put("4002", "金额不正确");
        errorMap.put("8000", "没有访问权限");
        errorMap.put("8001", "签名校验错误");
        errorMap.put("8002", "用户名密码错误");
        errorMap.put("8003", "许可令牌失效");
        errorMap.put("8004", "非法应用");
        errorMap.put("8005", "加密解密错误");
        errorMap.put("9999", "连接卡账失败");

    }

    /**
     * Caller-supplied text wins; the code is kept as given and is not checked against the table.
     */
    public OpenServiceException(String code,String msg) {
        super(msg);
        this.type= "OPENERROR";
        this.code=code;
    }

    /**
     * An unlisted code gives a null from the map, so the parent constructor receives a null
     * message.
     */
    public OpenServiceException(String code){
        super((String)errorMap.get(code));
        this.type= "OPENERROR";
        this.code=code;
    }
}
