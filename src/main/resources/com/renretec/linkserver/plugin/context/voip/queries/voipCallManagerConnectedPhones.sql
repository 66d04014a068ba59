select p.ccmeEphoneActTable$ccmeEphoneName as name, p.ccmeEphoneActTable$ccmeEphoneIpAddress as ip,
p.ccmeEphoneActTable$ccmeEphoneMacAddress as mac, p.ccmeEphoneActTable$ccmeEphoneRegTime as reg_time,
p.ccmeEphoneActTable$ccmeEphoneRegState as state
from users.*.devices.*:ccmeEphoneActTable as p
where p.CONTEXT_ID = ?
order by name
