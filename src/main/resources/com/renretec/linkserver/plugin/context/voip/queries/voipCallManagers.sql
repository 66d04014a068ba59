select p.CONTEXT_ID as device,
sum(case when p.ccmeEphoneActTable$ccmeEphoneRegState = 2 then 1 else 0 end) as unregistered,
sum(case when p.ccmeEphoneActTable$ccmeEphoneRegState = 3 then 1 else 0 end) as deceased
from users.*.devices.*:ccmeEphoneActTable as p
group by p.CONTEXT_ID
order by device
