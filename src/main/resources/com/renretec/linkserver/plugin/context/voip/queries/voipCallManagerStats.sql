select p.ccmeEphoneActTable$ccmeEphoneRegState as state, count(*) as state_count, count(*) * 100 / max(t.total) as state_percent
from users.*.devices.*:ccmeEphoneActTable as p
join (select q.CONTEXT_ID as cid, count(*) as total from users.*.devices.*:ccmeEphoneActTable as q group by q.CONTEXT_ID) as t on t.cid = p.CONTEXT_ID
where p.CONTEXT_ID = ?
group by p.ccmeEphoneActTable$ccmeEphoneRegState
order by state
