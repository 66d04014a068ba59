select c.CONTEXT_ID as device, c.rttMonCtrlAdminTable$entryIndex as testIndex, c.rttMonCtrlAdminTable$rttMonCtrlAdminTag as test
from users.*.devices.*:rttMonCtrlAdminTable as c
where c.CONTEXT_ID = ? and c.rttMonCtrlAdminTable$rttMonCtrlAdminRttType = 9
order by testIndex
